/*
 * Converts year-month strings into a year-quarter label, optionally prefixed, for display. JSON
 * output keeps the unconverted string.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell
import java.util.Calendar
import org.apache.commons.lang3.time.FastDateFormat

/**
 * Format "yyyy-MM" values as quarters
 */
sealed class DateQuarterFormatterBase(private val quarterPrefix: String) : CellFormatter {

    override fun getNullableFormattedValue(cell: ResultSetCell): String? {
        // e.g. 2016-Q1
        return cell.string?.let { quarterPrefix + quarterFromDateString(it) }
    }

    override fun getJsonFormattedValue(cell: ResultSetCell): String? {
        return cell.string
    }

    /**
     * The string gets a "-01" day appended so the shared format can parse it. For example,
     * "2016-05" gives a zero-based month of 4, and 4 / 3 + 1 = 2, so the result is "2016-Q2", or
     * "FY2016-Q2" with the fiscal prefix.
     */
    private fun quarterFromDateString(yearMonthDate: String): String {
        val date = DATE_FORMAT.parse("$yearMonthDate-01")
        val calendar = Calendar.getInstance()
        calendar.time = date
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val quarter = month / 3 + 1
        return "$year-Q$quarter"
    }

    private companion object {
        val DATE_FORMAT: FastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd")
    }
}
