package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.format.liquid.LiquidFormatter
import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSetCell

/**
 * A single instance serves every row of one column. sourceCell must be set before any value getter
 * is called.
 */
internal class PresentationResultSetCell(
    val fieldMetadata: FieldMetadata,
    private val fieldMetadataByColumn: Map<String, FieldMetadata>,
    private val visFormatMetadata: VisFormatMetadata
) : PresentationCell {
    private var _sourceCell: ResultSetCell? = null
    /**
     * Reading this before the first assignment throws NullPointerException.
     */
    var sourceCell: ResultSetCell
        get() = _sourceCell ?: throw NullPointerException("'sourceCell' must not be null")
        set(cell) {
            _sourceCell = cell
        }

    override fun getFieldName(): String = fieldMetadata.fieldName

    override fun getFieldLabel(): String = fieldMetadata.getFieldLabel(visFormatMetadata)

    override fun getFormattedFieldName(): String = fieldMetadata.getFormattedFieldName(visFormatMetadata)

    override fun getLookmlFieldType(): LookmlFieldType {
        return fieldMetadata.lookmlFieldType
    }

    /**
     * This is recomputed on each call from the current source cell's column.
     */
    override fun getPivotType(): PresentationPivotType {
        return buildPresentationPivotType(
            sourceCell.columnMetadata.pivotType,
            fieldMetadataByColumn,
            visFormatMetadata
        )
    }

    override fun getFieldCategory(): FieldCategory = fieldMetadata.fieldCategory

    override fun getFieldAlignment(): FieldAlignment = fieldMetadata.alignment

    override fun isApproximate(): Boolean {
        return when (val approxStrategy = fieldMetadata.approximateStrategy) {
            is BooleanApproxStrategy -> approxStrategy.isApproximate
            is IntegerApproxStrategy -> {
                // Numeric column types read the raw object as a Number. Other types parse the
                // string, so "12.5" gives 12.5 and "abc" gives null.
                val value =
                    when (sourceCell.columnMetadata.type) {
                        ColumnType.INT, ColumnType.DECIMAL, ColumnType.REAL,
                        ColumnType.FLOAT, ColumnType.DOUBLE, ColumnType.LONG -> (sourceCell.getObject() as? Number)?.toDouble()
                        else -> sourceCell.string?.toDoubleOrNull()
                    }
                // An unreadable or null value is never reported as approximate.
                if (value != null) {
                    approxStrategy.isApproximate(value)
                } else {
                    false
                }
            }
        }
    }

    /**
     * For a LiquidFormatter this yields its renderFormatter. getRenderedValue therefore uses that
     * formatter, while getFormattedValue uses the field's formatter directly.
     */
    private val simpleFormatter: CellFormatter
        get() =
            if (fieldMetadata.formatter is LiquidFormatter) {
                (fieldMetadata.formatter as LiquidFormatter).renderFormatter
            } else {
                fieldMetadata.formatter
            }

    override fun getRenderedValue(): String {
        return simpleFormatter.getFormattedValue(sourceCell)
    }

    override fun getFormattedValue(): String {
        return fieldMetadata.formatter.getFormattedValue(sourceCell)
    }

    override fun getNullableFormattedValue(): String? {
        return fieldMetadata.formatter.getNullableFormattedValue(sourceCell)
    }

    override fun getJsonFormattedValue(): String? {
        return fieldMetadata.formatter.getJsonFormattedValue(sourceCell)
    }

    override fun getUnformattedValue(): Any? {
        return sourceCell.getObject()
    }

    override fun getValueFormat(): String? {
        return fieldMetadata.formatter.format
    }

    override fun getUsesLiquid(): Boolean {
        return fieldMetadata.formatter is LiquidFormatter
    }

    override fun getVisible(): Boolean = fieldMetadata.visible
}
