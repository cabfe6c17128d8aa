/*
 * Holds named spreadsheet-style number formats. make checks a format string by trying to build a
 * formatter and reports a syntax warning if that fails. builtIns supplies a fixed catalogue of
 * named formats, keyed by name and built once on first use.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.valueformat.SpreadSheetFormatValidationException
import com.valdavio.valueformat.SpreadSheetFormatter
import com.valdavio.valueformat.SpreadSheetFormatterFactory

class NamedValueFormat(
    val name: String,
    val formatString: String,
    val label: String? = null,
    val strictValueFormat: Boolean = false
) {
    companion object {
        fun make(
            name: String,
            formatString: String,
            strictValueFormat: Boolean,
            errorCollector: LookmlErrorCollector,
            fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
        ): NamedValueFormat? {
            // This call only validates: the formatter is discarded, and an unparsable string still
            // yields a value format, so a bad string gives a warning instead of a null.
            getFormatterOrError(formatString) {
                // The exception message fills the second placeholder, and a null message becomes
                // an empty string.
                errorCollector.syntaxWarn("Invalid \"value_format\" string \"(?)\" in value format definition. (?)", fileAndLineNumber, listOf(formatString, it ?: "") )
            }
            return NamedValueFormat(name, formatString, strictValueFormat = strictValueFormat)
        }

        /**
         * Both exception types are turned into a callback call with the message and a null result;
         * any other exception propagates to the caller.
         */
        fun getFormatterOrError(formatString: String, valueFormatError: (String?) -> Unit): SpreadSheetFormatter? = try {
            SpreadSheetFormatterFactory.createFormatter(formatString)
        } catch (iae: SpreadSheetFormatValidationException) {
            valueFormatError(iae.message)
            null
        } catch (re: IllegalArgumentException) {
            valueFormatError(re.message)
            null
        }

        // Percent format that shows the value as is, without multiplying by 100
        const val nonMultiplyingPercentFormat = "#,##0\"%\""

        /**
         * Built-in entries carry a display label and leave strictValueFormat false; each key
         * equals the entry's name, so a lookup by declared name finds it.
         */
        val builtIns: Map<String, NamedValueFormat> by lazy {
            listOf<NamedValueFormat>(
                NamedValueFormat("id", "0", "ID"),
                NamedValueFormat("decimal_0", "#,##0", "Decimals (0)"),
                NamedValueFormat("decimal_1", "#,##0.0", "Decimals (1)"),
                NamedValueFormat("decimal_2", "#,##0.00", "Decimals (2)"),
                NamedValueFormat("decimal_3", "#,##0.000", "Decimals (3)"),
                NamedValueFormat("decimal_4", "#,##0.0000", "Decimals (4)"),
                NamedValueFormat("usd_0", "\$#,##0", "U.S. Dollars (0)"),
                NamedValueFormat("usd", "\$#,##0.00", "U.S. Dollars (2)"),
                NamedValueFormat("gbp_0", "\"\u00A3\"#,##0", "British Pounds (0)"), // This is "£"
                NamedValueFormat("gbp", "\"\u00A3\"#,##0.00", "British Pounds (2)"), // This is "£"
                NamedValueFormat("eur_0", "\"\u20AC\"#,##0", "Euros (0)"),
                NamedValueFormat("eur", "\"\u20AC\"#,##0.00", "Euros (2)"),
                NamedValueFormat("percent_0", "#,##0%", "Percent (0)"),
                NamedValueFormat("percent_1", "#,##0.0%", "Percent (1)"),
                NamedValueFormat("percent_2", "#,##0.00%", "Percent (2)"),
                NamedValueFormat("percent_3", "#,##0.000%", "Percent (3)"),
                NamedValueFormat("percent_4", "#,##0.0000%", "Percent (4)")
            ).map { it.name to it }.toMap()
        }

    }
}
