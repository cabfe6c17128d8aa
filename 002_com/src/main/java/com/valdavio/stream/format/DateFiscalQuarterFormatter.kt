package com.valdavio.stream.format

/**
 * Format fiscal quarter values
 */
object DateFiscalQuarterFormatter : DateQuarterFormatterBase("FY")
