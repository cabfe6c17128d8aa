/*
 * Fallback formatter with an empty format that prints values as text.
 */
package com.valdavio.valueformat

internal object EmptySpreadSheetFormatter : SpreadSheetFormatter {
    override val format: String
        get() = ""

    override fun format(value: Any?): String {
        return (value as? String ?: value.toString()).let {
            // Exponent text with a dot, e.g. 1.5E-3, becomes 0.0015; unparseable text stays.
            if ('.' in it && ('E' in it || 'e' in it)) {
                try {
                    return it.toBigDecimal().toString()
                } catch (_: NumberFormatException) {
                }
            }
            it
        }
    }
}
