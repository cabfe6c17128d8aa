package com.valdavio.stream.resultset.pivot

/**
 * Thrown when the input to pivoting is invalid.
 */
class InvalidPivotInputException(message: String) : PivotingException(message)
