package com.valdavio.stream.presentation

/**
 * Provides formatted output of rows with metadata.
 */
interface PresentationResult {
    val header: PresentationHeader

    /**
     * Rows are handed to the callback one at a time, not returned.
     */
    fun eachRow(rowProcessor: (PresentationRow) -> Unit)
}
