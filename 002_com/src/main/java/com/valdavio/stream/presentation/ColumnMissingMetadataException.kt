/*
 * Presentation error for a labelled column that has no column metadata.
 */
package com.valdavio.stream.presentation

class ColumnMissingMetadataException(label: String)
    : PresentationResultSetException("Column '$label' missing column metadata.")
