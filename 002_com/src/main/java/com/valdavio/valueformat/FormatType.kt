/*
 * Enumerates the kinds of format section a FormatPart can carry.
 */
package com.valdavio.valueformat

internal enum class FormatType {
    NUMBER,
    TEXT,
    PAREN,
    GENERAL,
    QUESTION,
    DECIMAL,
    SPACE,
    TIME,
    ELAPSED,
    CONDITIONAL,
    CURRENCY
}
