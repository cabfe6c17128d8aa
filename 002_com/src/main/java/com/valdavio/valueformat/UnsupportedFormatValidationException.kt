/*
 * Reports an unsupported format, quoting it between vertical bars in the message.
 */
package com.valdavio.valueformat

class UnsupportedFormatValidationException(format: String) :
    SpreadSheetFormatValidationException("unsupported format |$format|")
