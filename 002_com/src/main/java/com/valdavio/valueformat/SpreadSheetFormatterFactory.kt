/*
 * Turns a format string into a formatter. Empty and "0" formats get fixed objects. Any other
 * format is tokenized into sections, which are padded to the positive, negative, zero and text
 * slots of a SectionedSpreadSheetFormatter. Each section becomes a hidden, General or POI
 * formatter.
 */
package com.valdavio.valueformat

object SpreadSheetFormatterFactory {

    fun createFormatter(format: String): SpreadSheetFormatter {
        if (format.isEmpty()) {
            return EmptySpreadSheetFormatter
        }
        if (format == "0") {
            return IdSpreadSheetFormatter
        }

        val formatSections = SpreadSheetFormatTokenizer.tokenize(format)
        // Only building errors are wrapped here, and tokenizer exceptions propagate as thrown. Any
        // building failure, including last() on an empty section list, is rethrown as
        // UnexpectedFormatValidationException.
        try {
            return createFormatterFrom(formatSections)
        } catch (e: Exception) {
            val message = e.message ?: "Failed to create formatter"
            throw UnexpectedFormatValidationException(message)
        }
    }

    private fun createFormatterFrom(formatSections: List<FormatPart>): SpreadSheetFormatter {
        val atFormatPart = FormatPart(FormatType.TEXT, "@")
        val lastFormatHasAt = formatSections.last().format.contains('@')

        // Example: "0.00;(0.00)" has two sections, and neither contains '@'. The slots become
        // positive "0.00", negative "(0.00)", zero "0.00" and text "@". With a trailing '@'
        // section, the first section fills every numeric slot.
        val formatParts = when (formatSections.size) {
            1 -> {
                return createHiddenOrPOISpreadSheetFormatter(formatSections[0])
            }
            2 -> {
                if (lastFormatHasAt) {
                    listOf(
                        formatSections[0],
                        formatSections[0],
                        formatSections[0],
                        formatSections[1]
                    )
                } else {
                    listOf(
                        formatSections[0],
                        formatSections[1],
                        formatSections[0],
                        atFormatPart
                    )
                }
            }
            3 -> {
                if (lastFormatHasAt) {
                    listOf(
                        formatSections[0],
                        formatSections[1],
                        formatSections[0],
                        formatSections[2]
                    )
                } else {
                    listOf(
                        formatSections[0],
                        formatSections[1],
                        formatSections[2],
                        atFormatPart
                    )
                }
            } else -> formatSections
        }
        // With four or more sections, only the first four become formatters.
        val sectionedFormatters = formatParts.map { createHiddenOrPOISpreadSheetFormatter(it) }
        return SectionedSpreadSheetFormatter(
            sectionedFormatters[0],
            sectionedFormatters[1],
            sectionedFormatters[2],
            sectionedFormatters[3]
        )
    }

    /** Creates the formatter that actually formats data  */
    private fun createHiddenOrPOISpreadSheetFormatter(
        formatSection: FormatPart
    ): SpreadSheetFormatter = if (formatSection.format.isEmpty()) {
        // A section whose text is empty gets the hidden formatter instead of a POI one.
        HiddenFormatter
    } else {
        createPOISpreadSheetFormatter(formatSection)
    }

    private fun createPOISpreadSheetFormatter(
        formatSection: FormatPart
    ): SpreadSheetFormatter = when (formatSection.type) {
        // General sections share a single object and ignore the section's own text.
        FormatType.GENERAL -> {
            POIGeneralSpreadSheetFormatter
        }
        else -> {
            POISpreadSheetFormatter(
                formatSection.format,
                formatSection.type
            )
        }
    }
}
