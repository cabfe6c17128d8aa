/*
 * Coerces a value to a Number, or null when it has no numeric reading.
 */
package com.valdavio.valueformat

internal object RawNumberFormatter {
    fun format(value: Any?): Number? {
        if (value == null) {
            return null
        }
        if (value is Boolean) {
            return if (value) {
                1
            } else {
                0
            }
        }
        if (value is String) {
            // Strings parse to BigDecimal, so "12.50" keeps its scale; unparseable text gives
            // null.
            return value.toBigDecimalOrNull()
        }
        if (value !is Number) {
            return null
        }

        // Infinite and NaN floats and doubles are rejected with null.
        if (value is Float && value.isInfinite() || value is Float && value.isNaN()) {
            return null
        }

        if (value is Double && value.isInfinite() || value is Double && value.isNaN()) {
            return null
        }

        return value
    }
}
