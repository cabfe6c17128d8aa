/*
 * Names the threshold kinds a gradient can use, maps each to an Apache POI conditional-formatting
 * range type, and parses them from lowercase words.
 */
package com.valdavio.stream.format.vis

import org.apache.poi.ss.usermodel.ConditionalFormattingThreshold.RangeType

enum class ConstraintType {
    MIN, MID, MAX, PERCENTILE, NUMBER, AVERAGE, MEDIAN;

    fun toPOIRangeType(): RangeType =
        when (this) {
            MIN -> RangeType.MIN
            MAX -> RangeType.MAX
            NUMBER -> RangeType.NUMBER
            PERCENTILE -> RangeType.PERCENTILE
            // POI has no matching range type for these, so they map to FORMULA, and
            // Gradient.generateStops supplies the formula text.
            MID, AVERAGE, MEDIAN -> RangeType.FORMULA
        }

    companion object {
        /**
         * Any unrecognised string, including a different letter case, falls back to PERCENTILE.
         */
        fun fromString(str: String): ConstraintType =
            when(str) {
                "median" -> MEDIAN
                "middle" -> MID
                "number" -> NUMBER
                "percentile" -> PERCENTILE
                "average" -> AVERAGE
                "maximum" -> MAX
                "minimum" -> MIN
                else -> PERCENTILE
            }
    }
}
