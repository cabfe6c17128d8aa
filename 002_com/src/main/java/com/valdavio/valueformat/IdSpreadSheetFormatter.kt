/*
 * Formatter for format 0 that rounds numbers to whole values and prints booleans as 1 or 0.
 */
package com.valdavio.valueformat

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToLong

internal object IdSpreadSheetFormatter : SpreadSheetFormatter {
    override fun format(value: Any?): String {
        // Floats and Doubles round ties upward (-2.5 gives -2); BigDecimal rounds ties away from
        // zero (-3).
        return when (value) {
            is Boolean -> if (value) "1" else "0"
            is Float -> value.roundToLong().toString()
            is Double -> value.roundToLong().toString()
            is BigDecimal -> value.setScale(0, RoundingMode.HALF_UP).toString()
            else -> value.toString()
        }
    }

    override val format: String
        get() = "0"
}
