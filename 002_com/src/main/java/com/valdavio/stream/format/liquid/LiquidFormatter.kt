package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.prepare.LookmlLiquidRenderer
import com.valdavio.liquid.LiquidTemplate
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

/**
 * This is where the caller passes in a cell (as a [ResultSetCell] object) and it returns the formatted value for that cell.
 * Unlike most formatters which only use cell, this needs a couple extra pieces of information:
 * (1) An extra formatter, used to create the rendered_value variable for liquid templates.
 *      This is named [renderFormatter].
 * (2) Information regarding the field being formatted (provided as a [LookmlFieldType])
 * (3) Contains the liquid template (provided in the [LiquidMetadata] and is created from a [LiquidMetadata]
 *      via [LiquidFormatterFactory.create].
 * (4) A map of runtime values. These need to be re-set at the time of rendering (via [setRuntimeContext]).
 */
class LiquidFormatter internal constructor(
    private val liquidTemplate: LiquidTemplate,
    private val streamLiquidContext: StreamLiquidContext,
    private val lookmlFieldType: LookmlFieldType,
    private val linkMetadata: LinkMetadata?,
    mutableRuntimeMap: Map<String, *>,
    val renderFormatter: CellFormatter,
    private val swallowRenderErrors: Boolean = false,
    private val staticLink: String? = null,
): CellFormatter {
    /**
     * One cell is shared by every getRenderedValue call on this instance. Each call overwrites its
     * value.
     */
    private val reusableCell: InMemoryResultSetCell by lazy {
        val renderedMetadata = ColumnMetadata("renderedValue", ColumnType.STRING)
        InMemoryResultSetCell(null, renderedMetadata)
    }

    private var mutableRuntimeMap: Map<String, *> = mutableRuntimeMap

    override fun getNullableFormattedValue(cell: ResultSetCell): String {
        val value = cell.`object`
        // Null values render as an empty string without evaluating the template.
        if (value == null) return ""
        // The template reads the map from the latest setRuntimeContext call, not this cell. So
        // setRuntimeContext must run before each cell is formatted.
        val map = streamLiquidContext.toLiquidContext(mutableRuntimeMap)
        return try {
            liquidTemplate.render(map)
        } catch (e: LookmlLiquidRenderer.LiquidRenderError) {
            // When swallowed, a render error yields an empty cell. Otherwise the error message
            // becomes the cell text.
            if (swallowRenderErrors) "" else e.lookmlErrorMsg
        }
    }

    fun setRuntimeContext(
        value: Any?,
        row: LiquidRow,
        pivotColumnKey: String?,
        isTotal: Boolean
    ) {
        val renderedValue = getRenderedValue(renderFormatter, value)
        val filterableValue = lookmlFieldType.filterStringForValue(value?.toString())
        // A link from linkMetadata takes precedence. staticLink is used when there is no metadata
        // or it generates null.
        val link = linkMetadata?.generateLink(row, pivotColumnKey, isTotal) ?: staticLink

        val linkedValue = LiquidUtils.getLinkedValue(link, renderedValue)

        val valuesMap: Map<String, Any?> =
              mapOf(RENDERED_VALUE_KEY to renderedValue,
                    FILTERABLE_VALUE_KEY to filterableValue,
                    ROW_KEY to row,
                    VALUE_KEY to value,
                    ROW_NUM_KEY to null,
                    IS_TOTAL_KEY to isTotal,
                    IS_USER_KEY to true,
                    LINKED_VALUE_KEY to linkedValue,
                    LINK_KEY to link,
              )

        // Nulls become "", so the template sees empty strings, and row_num is always "". plus
        // replaces same-named keys, so each call overwrites the previous cell's values.
        mutableRuntimeMap = mutableRuntimeMap.plus(valuesMap.mapValues { (_, value) -> value ?: "" })

        // Added only when non-null. Otherwise a pivot key from an earlier call is removed from the map.
        if (pivotColumnKey != null) {
            mutableRuntimeMap = mutableRuntimeMap.plus(mapOf(PIVOT_COLUMN_KEY to pivotColumnKey))
        } else {
            mutableRuntimeMap = mutableRuntimeMap.minus(PIVOT_COLUMN_KEY)
        }
    }

    private fun getRenderedValue(renderFormatter: CellFormatter, value: Any?): String {
        reusableCell.value = value
        return renderFormatter.getFormattedValue(reusableCell)
    }

    companion object {
        private const val RENDERED_VALUE_KEY = "rendered_value"
        private const val FILTERABLE_VALUE_KEY = "filterable_value"
        private const val ROW_KEY = "row"
        private const val VALUE_KEY = "value"
        const val PIVOT_COLUMN_KEY = "pivot_column_key"
        private const val ROW_NUM_KEY = "row_num"
        const val IS_TOTAL_KEY = "is_total"
        private const val IS_USER_KEY = "is_user"
        private const val LINKED_VALUE_KEY = "linked_value"
        private const val LINK_KEY = "link"
    }
}
