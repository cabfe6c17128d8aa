/*
 * Defines a row of presentation cells that are visited in order, optionally with a running index
 * counting delivered cells.
 */
package com.valdavio.stream.presentation

import com.valdavio.stream.resultset.RowType

interface PresentationRow {
    val rowType: RowType

    open fun eachCellIndexed(cellProcessor: (Int, PresentationCell) -> Unit) {
        var cellIndex = 0
        eachCell { cellProcessor(cellIndex++, it) }
    }

    fun eachCell(cellProcessor: (PresentationCell) -> Unit)
}
