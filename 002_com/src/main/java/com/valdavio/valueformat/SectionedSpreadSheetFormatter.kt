/*
 * Formats a value through one of four section formatters. Non-numbers go to the text section.
 * Numbers are routed by sign, or by each section's applies check when the positive or negative
 * section starts with a condition such as "[>" or "[=". The combined format string is built once,
 * at construction.
 */
package com.valdavio.valueformat

import kotlin.math.abs

class SectionedSpreadSheetFormatter(
    private val positiveFormatter: SpreadSheetFormatter,
    private val negativeFormatter: SpreadSheetFormatter,
    private val zeroFormatter: SpreadSheetFormatter,
    private val textFormatter: SpreadSheetFormatter
) : SpreadSheetFormatter {

    /**
     * The default joinToString separator puts a comma and a space between the four section
     * formats.
     */
    override val format: String = listOf(
        positiveFormatter, negativeFormatter, zeroFormatter, textFormatter
    ).joinToString { it.format }

    override fun format(value: Any?): String {
        if (value !is Number) {
            return textFormatter.format(value)
        }

        // When RawNumberFormatter returns null, the result is an empty string instead of an
        // exception.
        val number = RawNumberFormatter.format(value) ?: return ""
        val doubleValue = number.toDouble()

        val positiveFormatHasCondition = conditionalFormatRegex.containsMatchIn(positiveFormatter.format)
        val negativeFormatHasCondition = conditionalFormatRegex.containsMatchIn(negativeFormatter.format)

        // Sign routing passes the magnitude, so -3.5 reaches the negative section as 3.5, while
        // 0.0, -0.0 and NaN all fall through to the zero section.
        val usePositiveFormatter = !positiveFormatHasCondition && !negativeFormatHasCondition
        if (usePositiveFormatter) {
            return when {
                doubleValue > 0.0 -> positiveFormatter.format(doubleValue)
                doubleValue < 0.0 -> negativeFormatter.format(abs(doubleValue))
                else -> zeroFormatter.format(doubleValue)
            }
        }

        if (positiveFormatter.applies(value)) {
            return positiveFormatter.format(value)
        }

        // Negative value gets turned into a positive value,
        // and the condition prefix is stripped from the negative section.
        if (negativeFormatter.applies(value)) {
            val negativeFormat = negativeFormatter.format
            // When there is no ']', this is -1, so substring(0) keeps the whole format.
            val endOfCondition = negativeFormat.indexOfFirst { it == ']' }
            val negativeFormatNoCondition = POISpreadSheetFormatter(
                negativeFormat.substring(endOfCondition + 1), FormatType.NUMBER
            )
            return negativeFormatNoCondition.format(abs(doubleValue))
        }

        // If no conditional section applied, the zero section formats the value when both sections
        // are conditional, and the negative section does otherwise.
        return when {
            positiveFormatHasCondition && negativeFormatHasCondition -> zeroFormatter.format(value)
            else -> negativeFormatter.format(value)
        }
    }

    companion object {
        private val conditionalFormatRegex = Regex("\\[[=<>]")
    }
}
