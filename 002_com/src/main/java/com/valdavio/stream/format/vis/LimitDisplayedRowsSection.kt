/*
 * Selects whether a row limit counts from the start or the end of the result set.
 */
package com.valdavio.stream.format.vis

enum class LimitDisplayedRowsSection {
    FIRST,
    LAST,
}
