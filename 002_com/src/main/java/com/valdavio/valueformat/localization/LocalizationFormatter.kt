/*
 * Converts a numeric string into one of the UserFormat styles: splitNum cuts it at '.', then
 * format regroups the integer part and re-attaches any fraction with ',' for the space and period
 * styles or '.' for the default.
 */
package com.valdavio.valueformat.localization

import kotlin.text.Regex

object LocalizationFormatter {

    /**
     * Matches each gap between digits that is followed by whole groups of three digits up to the
     * end, so "1234567" becomes "1 234 567".
     */
    private val thousandsSeparatorRegex = Regex("\\B(?=(\\d{3})+(?!\\d))")
    private val commaThousandsRegex = Regex(",(\\d{3})")

    fun format(value: String, userFormat: UserFormat, useCommas: Boolean): String {
        var strValue = value
        val (num, decimals) = splitNum(value)

        when (userFormat) {
            UserFormat.THOUSANDS_SPACE_FORMAT -> {
                strValue = if (useCommas) num.replace(thousandsSeparatorRegex, " ") else num.replace(commaThousandsRegex, " $1")
                if (decimals.isNotEmpty()) strValue += ",$decimals"
            }
            // Values already using ',' as decimal separator are left as they are
            UserFormat.THOUSANDS_PERIOD_FORMAT -> if (strValue.indexOf(',') < strValue.indexOf('.') || strValue.indexOf('.') < 0) {
                // Reached when a comma comes before the period, as in "1,234.5", or when there is
                // no period at all; "1.234,5" is returned unchanged.
                strValue = if (useCommas) num.replace(thousandsSeparatorRegex, ".") else num.replace(commaThousandsRegex, ".$1")
                if (decimals.isNotEmpty()) strValue += ",$decimals"
            }
            else -> {
                // Without useCommas, the default style returns value as it was given.
                if (useCommas) {
                    strValue = num.replace(thousandsSeparatorRegex, ",")
                    if (decimals.isNotEmpty()) {
                        strValue += ".$decimals"
                    }
                }
            }
        }
        return strValue
    }

    private fun splitNum(strIn: String): Pair<String, String> {
        val splitNum = strIn.split('.')
        val num = splitNum[0]
        val decimals = if (splitNum.size > 1) splitNum[1] else ""
        return Pair(num, decimals)
    }

}
