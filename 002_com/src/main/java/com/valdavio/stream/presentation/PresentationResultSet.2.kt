package com.valdavio.stream.presentation

import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnPivotType
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

/**
 * A series label configured for the field wins; otherwise the full or short label is used,
 * depending on whether view names are shown.
 */
private fun getFieldLabel(fieldMetadata: FieldMetadata, visFormatMetadata: VisFormatMetadata): String {
    return visFormatMetadata.seriesLabels[fieldMetadata.fieldName]
        ?: if (visFormatMetadata.showViewNames) {
            fieldMetadata.fieldLabel
        } else {
            fieldMetadata.fieldLabelShort
        }
}

/**
 * When view names are shown, the raw field name is returned and any series label is ignored.
 */
private fun getFormattedFieldName(fieldMetadata: FieldMetadata, visFormatMetadata: VisFormatMetadata): String {
    return if (visFormatMetadata.showViewNames) {
        fieldMetadata.fieldName
    } else {
        visFormatMetadata.seriesLabels[fieldMetadata.fieldName] ?: fieldMetadata.fieldLabelShort
    }
}

private fun buildPresentationPivotType(pivotType: ColumnPivotType, fieldMetadataByColumn: Map<String, FieldMetadata>, visFormatMetadata: VisFormatMetadata): PresentationPivotType {
    return when (pivotType) {
        is ColumnPivotType.Unpivoted -> PresentationPivotType.Unpivoted
        is ColumnPivotType.Pivoted -> {
            // Each pivot value becomes its own presentation cell. A column with no field or column
            // metadata fails the whole build.
            val pivotCells = pivotType.pivotColumn.map { (column, value) ->
                val fieldMetadata = fieldMetadataByColumn[column] ?: throw ColumnMissingFieldException(column)
                val inMemoryPivotCell = pivotType.columnMetadataByColumn[column]
                    ?.let { columnMetdata ->
                        InMemoryResultSetCell(null, columnMetdata)
                            .apply { setValue(value) }
                    } ?: throw ColumnMissingMetadataException(column)

                PresentationResultSetCell(fieldMetadata, fieldMetadataByColumn, visFormatMetadata).apply { sourceCell = inMemoryPivotCell }
            }.filter { it.visible }
            PresentationPivotType.Pivoted(pivotCells)
        }
    }
}
