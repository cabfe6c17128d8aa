package com.valdavio.valueformat

/**
 * Interface for SpreadSheet formatters
 */
interface SpreadSheetFormatter {
    /**
     * Gets the format
     */
    val format: String

    /**
     * Formats the given value
     */
    fun format(value: Any?): String

    /**
     * Determines if a value actually uses this formatter.
     */
    fun applies(value: Any?): Boolean = true
}
