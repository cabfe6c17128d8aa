/*
 * Wraps one field's raw value as a LiquidFieldInfo for Liquid templates, exposing the value, a
 * rendered string and an optional link. The rendered string comes either from a formatter applied
 * to the value and its column metadata, computed once on first request, or from a precomputed
 * string. Links come from LinkMetadata when the Liquid environment holds a LiquidRow, and
 * otherwise from the static link.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidFieldInfo
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

class LiquidCell(
    val fieldName: String,
    private val value: Any?,
    renderedValuePrecomputed: String? = null,
    private val linkMetadata: LinkMetadata? = null,
    columnMetadata: ColumnMetadata? = null,
    formatter: CellFormatter? = null,
    private val staticLink: String? = null,
) : LiquidFieldInfo {

    /**
     * Evaluated at most once; if the formatter or the column metadata is null, it falls back to
     * renderedValuePrecomputed, which may itself be null.
     */
    private val lazyRenderedValue: String? by lazy {
        if (formatter != null && columnMetadata != null) {
            formatter.getNullableFormattedValue(
                cell = InMemoryResultSetCell(value, columnMetadata),
            )
        } else renderedValuePrecomputed
    }

    override fun getValue(): Any? = value

    override fun getRenderedValue(): String? = lazyRenderedValue

    // When linkMetadata is used, row must be an instance of LiquidRow
    constructor(fieldName: String, value: Any?,
                linkMetadata: LinkMetadata?, columnMetadata: ColumnMetadata,
                formatter: CellFormatter, staticLink: String? = null,
    ): this(
        fieldName = fieldName,
        value = value,
        renderedValuePrecomputed = null,
        linkMetadata = linkMetadata,
        columnMetadata = columnMetadata,
        formatter = formatter,
        staticLink = staticLink,
    )

    /**
     * Copies an already formatted presentation cell, so the rendered value is taken as given and
     * the cell has neither link metadata nor a static link.
     */
    constructor(cell: PresentationCell): this(
        fieldName = cell.fieldName,
        value = cell.unformattedValue,
        renderedValuePrecomputed = cell.renderedValue
    )

    /**
     * The pivot key is used only when it is a String, and isTotal becomes false when it is missing
     * or not a Boolean.
     */
    override fun link(liquidEnv: Map<String, *>): String? =
        if (liquidEnv["row"] is LiquidRow && linkMetadata != null)
            linkMetadata.generateLink(
                row = liquidEnv["row"] as LiquidRow,
                pivotColumnKey = liquidEnv[LiquidFormatter.PIVOT_COLUMN_KEY] as? String,
                isTotal = liquidEnv[LiquidFormatter.IS_TOTAL_KEY] as? Boolean ?: false
            )
        else staticLink

    /**
     * Returns null when either the link or the rendered value is null.
     */
    override fun linkedValue(liquidEnv: Map<String, *>): String? =
        link(liquidEnv)?.let { link -> getRenderedValue()?.let { LiquidUtils.getLinkedValue(link, it) } }

    override fun toString(): String =
        value.toString()
}
