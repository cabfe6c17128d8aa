/*
 * Validation error whose message names the rejected second format string.
 */
package com.valdavio.valueformat

class BadSecondFormatValidationException(format: String) :
    SpreadSheetFormatValidationException("bad second format: $format")
