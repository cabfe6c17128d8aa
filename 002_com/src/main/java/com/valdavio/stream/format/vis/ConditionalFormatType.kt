/*
 * Lists the conditional format kinds, maps each one to a POI comparison operator, and parses
 * display labels into kinds.
 */
package com.valdavio.stream.format.vis

import org.apache.poi.ss.usermodel.ComparisonOperator

enum class ConditionalFormatType {
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    LESS_THAN,
    BETWEEN,
    NOT_BETWEEN,
    GRADIENT,
    UNSUPPORTED;

    /**
     * GRADIENT and UNSUPPORTED are not value comparisons, so both map to NO_COMPARISON.
     */
    fun toPOIComparisonOperator() = when (this) {
        EQUAL -> ComparisonOperator.EQUAL
        NOT_EQUAL -> ComparisonOperator.NOT_EQUAL
        GREATER_THAN -> ComparisonOperator.GT
        LESS_THAN -> ComparisonOperator.LT
        BETWEEN -> ComparisonOperator.BETWEEN
        NOT_BETWEEN -> ComparisonOperator.NOT_BETWEEN
        GRADIENT -> ComparisonOperator.NO_COMPARISON
        UNSUPPORTED -> ComparisonOperator.NO_COMPARISON
    }

    companion object {
        /**
         * Labels must match exactly, including case. Three different labels all yield GRADIENT.
         * Any other text, such as "Equal to", yields UNSUPPORTED, which addConditionalFormatting
         * skips.
         */
        fun fromString(str: String) = when (str) {
            "equal to" -> ConditionalFormatType.EQUAL
            "not equal to" -> ConditionalFormatType.NOT_EQUAL
            "less than" -> ConditionalFormatType.LESS_THAN
            "greater than" -> ConditionalFormatType.GREATER_THAN
            "between" -> ConditionalFormatType.BETWEEN
            "not between" -> ConditionalFormatType.NOT_BETWEEN
            "along a scale..." -> ConditionalFormatType.GRADIENT
            "low to high" -> ConditionalFormatType.GRADIENT
            "high to low" -> ConditionalFormatType.GRADIENT
            else -> ConditionalFormatType.UNSUPPORTED
        }
    }
}
