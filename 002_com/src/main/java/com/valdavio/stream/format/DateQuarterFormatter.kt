package com.valdavio.stream.format

/**
 * Format quarter values
 */
object DateQuarterFormatter : DateQuarterFormatterBase("")
