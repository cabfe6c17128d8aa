/*
 * Looks the cell's string up in the precomputed map and returns the mapped text, or the string
 * itself when absent.
 */
package com.valdavio.stream.format.value

import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.resultset.ResultSetCell

class TierValueFormatter(private val precomputedFormats: Map<String, String>) :
    CellFormatter {
    override fun getNullableFormattedValue(cell: ResultSetCell): String? {
        return precomputedFormats[cell.string] ?: cell.string
    }
}
