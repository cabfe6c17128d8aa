/*
 * Formats day-count durations, for example 2 as "2 days".
 */
package com.valdavio.stream.format

object DateDayDurationFormatter : DateDurationFormatter("day")
