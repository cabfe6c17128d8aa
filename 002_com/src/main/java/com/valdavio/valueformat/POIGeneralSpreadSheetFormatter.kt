/*
 * Formatter for the General format that accepts only null, numbers, strings, booleans and dates,
 * and delegates to an Apache POI-backed formatter.
 */
package com.valdavio.valueformat

import java.util.Date

internal object POIGeneralSpreadSheetFormatter : SpreadSheetFormatter {
    private val generalFormatter =
        POISpreadSheetFormatter(format)

    override val format: String
        get() = "General"

    override fun format(value: Any?): String {
        val isValidValue = value == null ||
            value is Number ||
            value is String ||
            value is Boolean ||
            value is Date

        if (!isValidValue) {
            throw UnsupportedGeneralFormatValidationException(value)
        }

        // Every Number becomes a Double first, so Int 5 and BigDecimal 5 are formatted alike.
        return if (value is Number) {
            generalFormatter.format(value.toDouble())
        } else {
            generalFormatter.format(value)
        }
    }
}
