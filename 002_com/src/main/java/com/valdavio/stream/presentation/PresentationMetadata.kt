package com.valdavio.stream.presentation

import com.valdavio.stream.resultset.ColumnMetadata

/**
 * Underlying structure for providing metadata for the values in a series of rows.
 */
internal data class PresentationMetadata(
    val columnMetadata: ColumnMetadata, // The rules for how to render the column.
    val fieldMetadata: FieldMetadata // Lookml term metadata
)
