/*
 * Formatter that ignores each cell and returns the stored error message as its formatted value.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.resultset.ResultSetCell

class LiquidErrorFormatter(private val errorMessage: String) : CellFormatter {
    override fun getNullableFormattedValue(cell: ResultSetCell): String {
        return errorMessage
    }
}
