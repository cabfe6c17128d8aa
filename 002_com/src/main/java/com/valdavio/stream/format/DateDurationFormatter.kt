/*
 * Renders a truncated numeric cell as a count plus a pluralized unit name.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell

/**
 * Format values representing durations such as "weeks ago"
 */
sealed class DateDurationFormatter(private val durationName: String) : CellFormatter {
    override fun getNullableFormattedValue(cell: ResultSetCell): String? {
        val duration = NumberFormatter.getTruncatedValue(cell.`object`) ?: return null
        // Only an Int or Long equal to 1 drops the plural; for example, 1 becomes "1 day" and 3
        // becomes "3 days".
        val suffix = if (duration == 1 || duration == 1L) "" else "s"
        return duration.toString() + " " + durationName + suffix
    }
}
