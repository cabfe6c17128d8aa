/*
 * Formats a date value as text using strftime-style percent codes, acting as a template filter.
 * apply turns the input into epoch milliseconds: "now" gives the current time, and any other text
 * gives the result of the first pattern in parsers that accepts it. It then walks the format
 * string one character at a time. A code after '%' is rendered with its FastDateFormat from
 * formatters, codes missing from that map go to handleNonJavaCharacters, and every other character
 * is copied unchanged. An unparseable date, a blank format or any exception returns the input
 * untouched.
 */
package com.valdavio.liquid.filters

import liqp.filters.Filter
import org.apache.commons.lang3.time.FastDateFormat
import java.util.Calendar
import java.util.Date

class StrftimeDate : Filter() {

    override fun apply(value: Any, vararg params: Any): Any {
        try {
            val milliseconds: Long = if (asString(value) == "now") {
                System.currentTimeMillis()
            } else {
                // If no parser accepts the text, this returns the original value without
                // formatting.
                asMilliseconds(asString(value)) ?: return value
            }
            val date = Date(milliseconds)
            val strftimeFormat = asString(get(0, params))
            val percent: Char = '%'
            val strftimeFormatTrimmed: CharSequence = strftimeFormat.trim()
            // A format made only of whitespace counts as empty, but the untrimmed format is what
            // gets scanned below.
            if (strftimeFormatTrimmed.isEmpty()) return value

            val formatter = StringBuilder()
            var i = 0
            while (i < strftimeFormat.length) {
                val ch = strftimeFormat[i]
                if (ch == percent) {
                    // This step moves past the '%' to read the code character, and the increment
                    // at the loop end then moves past the code, so each code uses two characters.
                    i++
                    // handle case where '%' is the last character:
                    if (i == strftimeFormat.length) {
                        formatter.append("%")
                        break
                    }
                    val formatCh = strftimeFormat[i]
                    // For example, "%H:%M" at 9:05 maps 'H' to "HH" and 'M' to "mm", copies the
                    // colon and yields "09:05".
                    val format = formatters[formatCh]
                    if (format == null) {
                        handleNonJavaCharacters(formatCh, date, formatter)
                    } else {
                        formatter.append(format.format(date))
                    }
                } else {
                    formatter.append(ch)
                }
                i++
            }
            return formatter.toString()
        } catch (e: Exception) {
            return value
        }
    }

    /**
     * Each pattern is tried in list order, and the first one that parses wins, so the list order
     * decides which reading is used. A parse exception moves on to the next pattern, and null
     * means none of them matched.
     */
    private fun asMilliseconds(value: String): Long? {
        for (parser: FastDateFormat in parsers) {
            try {
                val date = parser.parse(value)
                return date.time
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * This renders codes that have no entry in formatters, using a Calendar in the default time
     * zone set to the given date.
     */
    private fun handleNonJavaCharacters(c: Char, date: Date, formatter: StringBuilder) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        when (c) {
            'C' -> {
                val year = calendar.get(Calendar.YEAR)
                // The century comes from integer division of the year, so 1999 gives 19.
                formatter.append(year / 100)
            }

            's' -> {
                // Integer division truncates to whole seconds, so 1500 ms gives 1.
                val epochSeconds = calendar.timeInMillis / 1000L
                formatter.append(epochSeconds)
            }

            'u' -> {
                val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
                // DAY_OF_WEEK runs Sunday=1 to Saturday=7; this prints Monday as 1 and Sunday
                // as 7.
                formatter.append(if (dayOfWeek == Calendar.SUNDAY) 7 else dayOfWeek - 1)
            }

            else -> {
                // An unknown code is echoed back with its percent sign, so %Q stays "%Q".
                formatter
                    .append("%")
                    .append(c)
            }
        }
    }

    companion object {

        private val parsers = listOf(
            FastDateFormat.getInstance("MMM d, y"),
            FastDateFormat.getInstance("MMM"),
            FastDateFormat.getInstance("HH:mm"),
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss z"),
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss"),
            FastDateFormat.getInstance("yyyy-MM-dd HH:mm"),
            FastDateFormat.getInstance("yyyy-MM-dd HH"),
            FastDateFormat.getInstance("yyyy-MM-dd"),
            FastDateFormat.getInstance("yyyy-MM"),
            FastDateFormat.getInstance("yyyy"),
            FastDateFormat.getInstance("E")
        )

        /**
         * This maps strftime codes to Java date patterns. A pattern made only of non-letter
         * characters, such as "%", "\n" or "\t", prints those characters literally.
         */
        private val formatters = mapOf(
            '%' to FastDateFormat.getInstance("%"),
            'a' to FastDateFormat.getInstance("EEE"),
            'A' to FastDateFormat.getInstance("EEEE"),
            'b' to FastDateFormat.getInstance("MMM"),
            'B' to FastDateFormat.getInstance("MMMM"),
            'c' to FastDateFormat.getInstance("EEE MMM dd HH:mm:ss yyyy"),
            'd' to FastDateFormat.getInstance("dd"),
            'D' to FastDateFormat.getInstance("MM/dd/yy"),
            'e' to FastDateFormat.getInstance("d"),
            'F' to FastDateFormat.getInstance("yyyy-MM-dd"),
            'g' to FastDateFormat.getInstance("yy"),
            'G' to FastDateFormat.getInstance("yyyy"),
            'H' to FastDateFormat.getInstance("HH"),
            'h' to FastDateFormat.getInstance("MMM"),
            'h' to FastDateFormat.getInstance("MMM"),
            'I' to FastDateFormat.getInstance("hh"),
            'j' to FastDateFormat.getInstance("DDD"),
            'k' to FastDateFormat.getInstance("H"),
            'l' to FastDateFormat.getInstance("h"),
            'M' to FastDateFormat.getInstance("mm"),
            'm' to FastDateFormat.getInstance("MM"),
            'n' to FastDateFormat.getInstance("\n"), // so that newline is actually newline, not %n
            'P' to FastDateFormat.getInstance("a"),
            'p' to FastDateFormat.getInstance("a"),
            'R' to FastDateFormat.getInstance("HH:mm"),
            'r' to FastDateFormat.getInstance("hh:mm:ss a"),
            'S' to FastDateFormat.getInstance("ss"),
            't' to FastDateFormat.getInstance("\t"), // so that tab is actually tab, not %t
            'T' to FastDateFormat.getInstance("HH:mm:ss"),
            'U' to FastDateFormat.getInstance("ww"),
            'V' to FastDateFormat.getInstance("ww"),
            'w' to FastDateFormat.getInstance("F"),
            'W' to FastDateFormat.getInstance("ww"),
            'X' to FastDateFormat.getInstance("HH:mm:ss"),
            'x' to FastDateFormat.getInstance("MM/dd/yy"),
            'y' to FastDateFormat.getInstance("yy"),
            'Y' to FastDateFormat.getInstance("yyyy"),
            'z' to FastDateFormat.getInstance("z"),
            'Z' to FastDateFormat.getInstance("z")
        )
    }
}
