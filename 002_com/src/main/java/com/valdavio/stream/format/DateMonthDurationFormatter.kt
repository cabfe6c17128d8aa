/*
 * Formats month-count durations, for example 4 as "4 months".
 */
package com.valdavio.stream.format

object DateMonthDurationFormatter : DateDurationFormatter("month")
