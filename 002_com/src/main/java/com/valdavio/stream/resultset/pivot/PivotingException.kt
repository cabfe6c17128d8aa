/*
 * Base exception type for pivoting errors, raised as invalid-argument failures.
 */
package com.valdavio.stream.resultset.pivot

open class PivotingException(message: String) : IllegalArgumentException(message)
