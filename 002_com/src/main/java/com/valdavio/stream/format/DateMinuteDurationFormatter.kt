/*
 * Formats minute-count durations, for example 1 as "1 minute".
 */
package com.valdavio.stream.format

object DateMinuteDurationFormatter : DateDurationFormatter("minute")
