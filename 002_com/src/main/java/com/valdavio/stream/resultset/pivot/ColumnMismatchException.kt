package com.valdavio.stream.resultset.pivot

/**
 * Thrown when two sets of columns don't match.
 */
class ColumnMismatchException(message: String) : PivotingException(message)
