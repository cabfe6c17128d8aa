/*
 * Reports a result-set column, named by its label, that could not be found.
 */
package com.valdavio.stream.presentation

public class MissingColumnException(label: String) : PresentationResultSetException("Column '$label' missing from result set.")
