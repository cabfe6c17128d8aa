/*
 * Presentation error for a labelled column that has no field metadata.
 */
package com.valdavio.stream.presentation

class ColumnMissingFieldException(label: String) :
    PresentationResultSetException("Column '$label' missing field metadata.")
