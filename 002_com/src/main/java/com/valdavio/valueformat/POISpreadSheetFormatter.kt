/*
 * Formats a value with one Apache POI CellFormatPart built for the given format in the US locale.
 * The FormatType chooses a conversion first: NUMBER turns non-numbers into numbers via
 * RawNumberFormatter, TIME treats numbers as day counts and scales them to milliseconds, and other
 * types pass the value through. Null always yields empty text.
 */
package com.valdavio.valueformat

import java.util.Locale
import org.apache.poi.ss.format.CellFormatPart

internal class POISpreadSheetFormatter(
    override val format: String,
    private val type: FormatType = FormatType.GENERAL
) : SpreadSheetFormatter {
    private val cellFormatPart = CellFormatPart(Locale.US, format)

    override fun format(value: Any?): String {
        if (value == null) {
            return ""
        }
        val adjustedValue = when (type) {
            FormatType.NUMBER -> {
                if (value !is Number) {
                    RawNumberFormatter.format(value)
                } else {
                    value
                }
            }
            FormatType.TIME -> {
                when (value) {
                    is Number -> convertFractionalDayToMillis(value.toDouble())
                    else -> value
                }
            }
            else -> value
        }

        return cellFormatPart.apply(adjustedValue).text
    }

    /**
     * Scales days to milliseconds minus one day, so 1.5 gives 43200000.
     */
    private fun convertFractionalDayToMillis(value: Double): Double {
        return value * NUM_MILLISECONDS_IN_DAY - NUM_MILLISECONDS_IN_DAY
    }

    override fun applies(value: Any?) =
        cellFormatPart.applies(value)

    companion object {
        const val NUM_MILLISECONDS_IN_DAY: Int = 1000 * 60 * 60 * 24
    }
}
