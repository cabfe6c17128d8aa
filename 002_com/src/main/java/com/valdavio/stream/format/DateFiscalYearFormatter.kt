/*
 * Prefixes fiscal-year cell strings with "FY" for display.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell

/**
 * Format fiscal year values
 */
object DateFiscalYearFormatter : CellFormatter {

    override fun getNullableFormattedValue(cell: ResultSetCell): String? {
        // e.g. FY2016
        return cell.string?.let { "FY$it" }
    }

    /**
     * JSON keeps the raw year string without the "FY" prefix.
     */
    override fun getJsonFormattedValue(cell: ResultSetCell): String? {
        return cell.string
    }
}
