/*
 * Common parent of subtotaling errors, catchable as an IllegalArgumentException.
 */
package com.valdavio.stream.resultset.subtotal

open class SubtotaledResultSetException(message: String) : IllegalArgumentException(message)
