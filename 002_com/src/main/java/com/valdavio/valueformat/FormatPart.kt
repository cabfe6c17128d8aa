/*
 * Pairs a format string with the FormatType classifying it.
 */
package com.valdavio.valueformat

internal data class FormatPart(val type: FormatType, val format: String)
