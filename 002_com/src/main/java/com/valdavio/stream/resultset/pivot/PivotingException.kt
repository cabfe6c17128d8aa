package com.valdavio.stream.resultset.pivot

/**
 * Subclasses IllegalArgumentException, so handlers for that type also catch it.
 */
class PivotingException(message: String) : IllegalArgumentException(message)
