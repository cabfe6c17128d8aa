/*
 * Reports an unrecognized character, naming it and the full format.
 */
package com.valdavio.valueformat

class UnrecognizedCharacterValidationException internal constructor(fullFormat: String, char: Char) :
    SpreadSheetFormatValidationException("unrecognized character $char in $fullFormat")
