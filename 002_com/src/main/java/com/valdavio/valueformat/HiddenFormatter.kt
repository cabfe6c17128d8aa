/*
 * Formatter that renders every value, including null, as empty text.
 */
package com.valdavio.valueformat

internal object HiddenFormatter : SpreadSheetFormatter {
    override val format: String
        get() = ""

    override fun format(value: Any?): String {
        return ""
    }
}
