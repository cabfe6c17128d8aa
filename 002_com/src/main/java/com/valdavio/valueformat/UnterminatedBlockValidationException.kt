/*
 * Reports a "[" block without its closing bracket, quoting the format between bars.
 */
package com.valdavio.valueformat

class UnterminatedBlockValidationException internal constructor(format: String) :
    SpreadSheetFormatValidationException("unterminated \"[\" block: |$format|")
