/*
 * Subtypes IllegalArgumentException with only a message, so handlers for that type catch it too.
 */
package com.valdavio.stream.resultset

class ResultSetBuilderException(message: String) : IllegalArgumentException(message)
