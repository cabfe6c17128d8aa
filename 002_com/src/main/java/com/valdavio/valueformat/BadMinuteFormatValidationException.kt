/*
 * Validation error whose message names the rejected minute format string.
 */
package com.valdavio.valueformat

class BadMinuteFormatValidationException(format: String) :
    SpreadSheetFormatValidationException("bad minute format: $format")
