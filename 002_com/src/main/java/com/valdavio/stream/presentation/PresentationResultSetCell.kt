/*
 * Presents one column of the current row. Metadata properties come from FieldMetadata and the vis
 * settings, while value, pivot and approximation properties read sourceCell on every access.
 * Because of that, one instance can be repointed at a new cell for each row without reallocating.
 * sourceCell must be assigned before those properties are read. Formatted outputs use the field's
 * formatter, and renderedValue uses a Liquid formatter's renderFormatter.
 */
package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.format.liquid.LiquidFormatter
import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSetCell

internal class PresentationResultSetCell(
    val fieldMetadata: FieldMetadata,
    private val fieldMetadataByColumn: Map<String, FieldMetadata>,
    private val visFormatMetadata: VisFormatMetadata
) : PresentationCell {
    /**
     * Nullable backing field, so the cell can be created before any row cell is attached.
     */
    private var _sourceCell: ResultSetCell? = null
    var sourceCell: ResultSetCell
        get() = _sourceCell ?: throw NullPointerException("'sourceCell' must not be null")
        set(cell) {
            _sourceCell = cell
        }

    override val fieldName: String
        get() = fieldMetadata.fieldName

    override val fieldLabel: String
        get() = fieldMetadata.getFieldLabel(visFormatMetadata)

    override val formattedFieldName: String
        get() = fieldMetadata.getFormattedFieldName(visFormatMetadata)

    override val lookmlFieldType: LookmlFieldType
        get() {
        return fieldMetadata.lookmlFieldType
    }

    /**
     * Recomputed on every read from the current cell's column metadata.
     */
    override val pivotType: PresentationPivotType
        get() {
        return buildPresentationPivotType(
            sourceCell.columnMetadata.pivotType,
            fieldMetadataByColumn,
            visFormatMetadata
        )
    }

    override val fieldCategory: FieldCategory
        get() = fieldMetadata.fieldCategory

    override val fieldAlignment: FieldAlignment
        get() = fieldMetadata.alignment

    override val isApproximate: Boolean
        get() {
        // BooleanApproxStrategy returns a fixed flag, while IntegerApproxStrategy decides from the
        // cell's numeric value.
        return when (val approxStrategy = fieldMetadata.approximateStrategy) {
            is BooleanApproxStrategy -> approxStrategy.approximate
            is IntegerApproxStrategy -> {
                // Numeric column types read the object as a Number, and other types parse the
                // string. For example, "12.5" gives 12.5, while "abc" or a null cell gives null
                // and so false.
                val value =
                    when (sourceCell.columnMetadata.type) {
                        ColumnType.INT, ColumnType.DECIMAL, ColumnType.REAL,
                        ColumnType.FLOAT, ColumnType.DOUBLE, ColumnType.LONG -> (sourceCell.`object` as? Number)?.toDouble()
                        else -> sourceCell.string?.toDoubleOrNull()
                    }
                if (value != null) {
                    approxStrategy.isApproximate(value)
                } else {
                    false
                }
            }
        }
    }

    /**
     * For Liquid fields this falls back to renderFormatter, so renderedValue skips the Liquid
     * output that formattedValue produces.
     */
    private val simpleFormatter: CellFormatter
        get() =
            if (fieldMetadata.formatter is LiquidFormatter) {
                fieldMetadata.formatter.renderFormatter
            } else {
                fieldMetadata.formatter
            }

    override val renderedValue: String
        get() {
        return simpleFormatter.getFormattedValue(sourceCell)
    }

    override val formattedValue: String
        get() {
        return fieldMetadata.formatter.getFormattedValue(sourceCell)
    }

    override val nullableFormattedValue: String?
        get() {
        return fieldMetadata.formatter.getNullableFormattedValue(sourceCell)
    }

    override val jsonFormattedValue: String?
        get() {
        return fieldMetadata.formatter.getJsonFormattedValue(sourceCell)
    }

    override val unformattedValue: Any?
        get() {
        return sourceCell.`object`
    }

    override val valueFormat: String?
        get() {
        return fieldMetadata.formatter.format
    }

    override val usesLiquid: Boolean
        get() {
        return fieldMetadata.formatter is LiquidFormatter
    }

    override val visible: Boolean
        get() = fieldMetadata.visible
}
