/*
 * Validation error whose message names the rejected hour format string.
 */
package com.valdavio.valueformat

class BadHourFormatValidationException(format: String) :
    SpreadSheetFormatValidationException("bad hour format: $format")
