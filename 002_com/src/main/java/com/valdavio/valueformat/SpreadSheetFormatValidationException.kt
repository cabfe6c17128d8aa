/*
 * Base class for format validation errors; every message gets an "Error: " prefix.
 */
package com.valdavio.valueformat

open class SpreadSheetFormatValidationException internal constructor(msg: String) :
    IllegalArgumentException("Error: $msg")
