/*
 * Provides helpers for spreadsheet output: guarding text against formula injection, reading a
 * whole stream into a string, and turning date strings into Excel serial day numbers. Date
 * conversion pads partial dates, parses them in UTC, and shifts epoch seconds onto the 1900-based
 * day count.
 */
package com.valdavio.stream.utils

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.TimeZone
import org.apache.commons.lang3.time.FastDateFormat

object ExcelUtils {
    // Excel macro injection guard
    private val MACRO_STARTING_CHARS = setOf('=', '-', '+', '@')
    /**
     * That is 25567 days × 86400 seconds: 70 years including 17 leap days.
     */
    private const val SECONDS_FROM_1900_TO_1970 = 2208988800.0
    private val YEAR_REGEX = Regex("^\\d{4}$") // 2021
    private val YEAR_MONTH_REGEX = Regex("^\\d{4}-\\d{2}$") // 2021-09

    // Dates are parsed in UTC, trying the most precise format first
    private val dateParsers = listOf(
        FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSSSSS", TimeZone.getTimeZone("UTC")),
        FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC")),
        FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC")),
        FastDateFormat.getInstance("yyyy-MM-dd HH:mm", TimeZone.getTimeZone("UTC")),
        FastDateFormat.getInstance("yyyy-MM-dd HH", TimeZone.getTimeZone("UTC")),
        FastDateFormat.getInstance("yyyy-MM-dd", TimeZone.getTimeZone("UTC")),
    )

    fun escapeExcelMacros(string: String): String {
        if (string.isEmpty()) return string
        val firstChar = string[0]
        // A leading apostrophe makes a spreadsheet treat the value as text, so "=SUM(A1)" becomes
        // "'=SUM(A1)".
        if (MACRO_STARTING_CHARS.contains(firstChar)) return "'$string"
        return string
    }

    fun extractData(inStream: InputStream): String {
        val outputStream = ByteArrayOutputStream()
        var bytesRead = 0
        val buffer = ByteArray(1024)
        // Each pass copies only the bytesRead valid bytes, and read returns -1 at end of stream.
        while ((inStream.read(buffer, 0, buffer.size).also { bytesRead = it }) != -1) {
            outputStream.write(buffer, 0, bytesRead)
        }
        outputStream.close()
        // Bytes are decoded with the platform default charset.
        return outputStream.toString()
    }

    fun convertToExcelDate(date: String): String? {
        // An empty input yields an empty string, not null.
        if (date.isEmpty()) return ""

        // Expand year and year/month format into ISO 8601 dates
        val parseableDate: String = when {
            YEAR_REGEX.matches(date) -> "$date-01-01"
            YEAR_MONTH_REGEX.matches(date) -> "$date-01"
            else -> date
        }

        val epochSeconds = asEpochSeconds(parseableDate)
            ?: return null // Return NULL if date can not be parsed

        val secondsSince1900 = epochSeconds + SECONDS_FROM_1900_TO_1970

        // number of seconds in a day is 86,400
        return ((secondsSince1900 / 86400) + 2).toString()
    }

    private fun asEpochSeconds(value: String): Long? {
        // The parsers are tried in list order and the first success wins; failures fall through to
        // the next pattern.
        for (parser in dateParsers) {
            try {
                val date = parser.parse(value)
                // Dividing by 1000 drops milliseconds and microseconds.
                return date.time / 1000
            } catch (_: Exception) {
                continue
            }
        }

        return null
    }
}
