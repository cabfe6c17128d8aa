package com.valdavio.stream.format

/**
 * Format values representing "seconds ago"
 */
object DateSecondDurationFormatter : DateDurationFormatter("second")
