package com.valdavio.stream.format

/**
 * Renders truncated counts as "1 week" or "5 weeks".
 */
object DateWeekDurationFormatter : DateDurationFormatter("week")
