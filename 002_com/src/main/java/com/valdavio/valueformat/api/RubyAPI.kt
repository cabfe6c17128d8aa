package com.valdavio.valueformat.api

import com.valdavio.valueformat.SpreadSheetFormatter
import com.valdavio.valueformat.SpreadSheetFormatterFactory
import com.valdavio.valueformat.localization.LocalizationFormatter
import com.valdavio.valueformat.localization.UserFormat
import kotlin.jvm.JvmStatic

/**
 * Simple facade to be used from Ruby code.
 *
 * Exposes a static **factory method** for creating
 * a {@link SpreadSheetFormatter}.
 */
object RubyAPI {
    
    /**
     * Create a {@link SpreadSheetFormatter}
     * for the provided <code>format</code> string.
     * @param format format string describing the type of value
     * a spread sheet should be formatting.
     * @return
     * a {@link SpreadSheetFormatter}
     * for the provided <code>format</code> value.
     */
    @JvmStatic
    fun createSpreadSheetFormatter(format: String): SpreadSheetFormatter =
            SpreadSheetFormatterFactory.createFormatter(format)

    
    /**
     * Localizes the numeric string <code>value</code> according to the
     * {@link UserFormat} named by <code>userFormat</code>.
     *
     * When <code>useCommas</code> is set, thousands separators are inserted
     * into the integer part; otherwise existing comma separators are
     * replaced by the separator of the user's format.
     */
    @JvmStatic
    fun applyLocalization(
            value: String,
            userFormat: String,
            useCommas: Boolean
    ): String =
            LocalizationFormatter.format(value, UserFormat.fromString(userFormat), useCommas)

    /**
     * Convert a string representation of some straightforward formats
     * to a {@link UserFormat} object.
     * <ul>
     * <li>{@code "1.234,56"} will return {@link UserFormat#THOUSANDS_PERIOD_FORMAT}</li>
     * <li>{@code "1 234,56"} will return {@link UserFormat#THOUSANDS_SPACE_FORMAT}</li>
     * <li>any other string will return the {@link UserFormat#DEFAULT_USER_FORMAT}</li>
     * </ul>
     * @param userFormat string representing a user format
     * @return equivalent {@link UserFormat} instance
     */
    @JvmStatic
    fun getUserFormat(userFormat: String): UserFormat =
            UserFormat.fromString(userFormat)
}
