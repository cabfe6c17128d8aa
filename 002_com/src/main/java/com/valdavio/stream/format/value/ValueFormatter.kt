/*
 * Base for cell formatters: a subclass's getValue extracts the raw value, which is formatted with
 * a spreadsheet pattern parsed once at construction and then localized with the user format and
 * comma flag. A pattern that fails validation is replaced by the empty formatter up front, and any
 * exception while formatting falls back to that same formatter. A null value skips both steps and
 * yields null.
 */
package com.valdavio.stream.format.value

import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.valueformat.EmptySpreadSheetFormatter
import com.valdavio.valueformat.SpreadSheetFormatValidationException
import com.valdavio.valueformat.SpreadSheetFormatter
import com.valdavio.valueformat.SpreadSheetFormatterFactory
import com.valdavio.valueformat.localization.LocalizationFormatter

abstract class ValueFormatter(private val valueFormatMetadata: ValueFormatMetadata) : CellFormatter {
    private val fallbackFormatter = EmptySpreadSheetFormatter
    /**
     * Must be declared after fallbackFormatter, because property initializers run in order and the
     * catch branch reads it.
     */
    private val spreadSheetFormatter: SpreadSheetFormatter = getSpreadSheetFormatter(valueFormatMetadata.format)

    override val format: String?
        get() = valueFormatMetadata.format

    private fun getSpreadSheetFormatter(format: String): SpreadSheetFormatter =
        try {
            SpreadSheetFormatterFactory.createFormatter(format)
        } catch (ex: SpreadSheetFormatValidationException) {
            fallbackFormatter
        }

    abstract fun getValue(cell: ResultSetCell) : Any?

    override fun getNullableFormattedValue(cell: ResultSetCell): String? {
        val value = getValue(cell)
        var formattedValue: String
        if(value != null) {
            // The pattern is applied before localization, so localization works on already
            // formatted text.
            formattedValue = try {
                spreadSheetFormatter.format(value)
            } catch (e: Exception) {
                //If formatting with the pattern fails, we fall back to the default formatter.
                fallbackFormatter.format(value)
            }
            return LocalizationFormatter.format(
                formattedValue,
                valueFormatMetadata.userFormat,
                valueFormatMetadata.useCommas
            )
        }
        return null
    }
}
