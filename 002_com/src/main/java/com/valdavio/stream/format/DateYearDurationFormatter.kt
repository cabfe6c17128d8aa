package com.valdavio.stream.format

/**
 * Format values representing "years ago"
 */
object DateYearDurationFormatter : DateDurationFormatter("year")
