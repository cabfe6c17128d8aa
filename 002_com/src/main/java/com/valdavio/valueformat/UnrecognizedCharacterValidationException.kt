package com.valdavio.valueformat

/**
 * The message names the offending character and the whole format.
 */
class UnrecognizedCharacterValidationException internal constructor(format: String, c: Char) :
    SpreadSheetFormatValidationException("unrecognized character $c in $format")
