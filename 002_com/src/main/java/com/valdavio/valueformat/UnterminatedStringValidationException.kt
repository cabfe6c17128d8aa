/*
 * Reports an unterminated string in the format, quoting the format between vertical bars.
 */
package com.valdavio.valueformat

class UnterminatedStringValidationException(format: String) :
    SpreadSheetFormatValidationException("Format |$format| unterminated string")
