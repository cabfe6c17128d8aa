/*
 * Validation error whose message names the rejected abstime format string.
 */
package com.valdavio.valueformat

class BadAbsTimeFormatValidationException(format: String) :
    SpreadSheetFormatValidationException("bad abstime format: $format")
