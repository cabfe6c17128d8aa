/*
 * Reports a value the General format rejects, with the value in the message.
 */
package com.valdavio.valueformat

class UnsupportedGeneralFormatValidationException internal constructor(value: Any?) :
    SpreadSheetFormatValidationException("unsupported value in General format: $value")
