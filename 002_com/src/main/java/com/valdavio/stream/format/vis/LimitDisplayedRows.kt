/*
 * Settings for showing only some rows: visibility, section and row count.
 */
package com.valdavio.stream.format.vis

data class LimitDisplayedRows(
    val visibility: LimitDisplayedRowsVisibility,
    val section: LimitDisplayedRowsSection,
    val numRows: Int
)
