package com.valdavio.stream.format.vis

import com.valdavio.stream.format.vis.LimitDisplayedRowsSection.FIRST
import com.valdavio.stream.format.vis.LimitDisplayedRowsSection.LAST
import com.valdavio.stream.format.vis.LimitDisplayedRowsVisibility.HIDE
import com.valdavio.stream.format.vis.LimitDisplayedRowsVisibility.SHOW
import com.valdavio.stream.presentation.PresentationResultSetRow
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.utils.ResultSetRowEvictingQueue

class LimitDisplayedRowsProcessor(
    private val resultSet: ResultSet,
    private val reusablePresentationRow: PresentationResultSetRow,
    private val limitDisplayedRows: LimitDisplayedRows,
) {
    companion object {
        private const val MAX_BUFFER_SIZE = 500
    }

    fun eachRow(rowProcessor: (PresentationRow) -> Unit) {
        // A negative limit is rejected before any row is read.
        if (limitDisplayedRows.numRows < 0) {
            throw InvalidRowLimitException(limitDisplayedRows.numRows)
        }

        if (limitDisplayedRows.numRows == 0) {
            eachRowLimitZero(rowProcessor)
        } else {
            when (limitDisplayedRows.section) {
                FIRST -> eachRowLimitFirst(rowProcessor)
                LAST -> eachRowLimitLast(rowProcessor)
            }
        }
    }

    private fun eachRowLimitZero(rowProcessor: (PresentationRow) -> Unit) {
        // with a zero limit, showing keeps only totals rows and hiding keeps every row
        var rowNumberIndex = 0L

        resultSet.eachRow { sourceRow: ResultSetRow ->
            if (limitDisplayedRows.visibility == SHOW &&
                sourceRow.rowType != RowType.TOTAL
            ) {
                return@eachRow
            }

            reusablePresentationRow.sourceRow = sourceRow
            // rowIndex numbers only emitted rows, starting at 0.
            reusablePresentationRow.rowIndex = rowNumberIndex++

            rowProcessor(reusablePresentationRow)
        }
    }

    private fun eachRowLimitFirst(rowProcessor: (PresentationRow) -> Unit) {
        // limitIndex counts DEFAULT rows only. rowNumberIndex numbers the rows actually emitted.
        var limitIndex = 0L
        var rowNumberIndex = 0L

        // Totals rows are never skipped. Other non-default rows are judged by the count of default
        // rows seen so far. Example with numRows=3: SHOW emits default rows 1 to 3, and HIDE emits
        // rows 4 onward.
        val skipRow: (Long, ResultSetRow) -> Boolean =
            if (limitDisplayedRows.visibility == SHOW) {
                { index: Long, row: ResultSetRow ->
                    row.rowType != RowType.TOTAL &&
                            index > limitDisplayedRows.numRows
                }
            } else {
                { index: Long, row: ResultSetRow ->
                    row.rowType != RowType.TOTAL &&
                            index <= limitDisplayedRows.numRows
                }
            }

        resultSet.eachRow { sourceRow: ResultSetRow ->
            // count default rows, not total, mark, etc.
            if (sourceRow.rowType == RowType.DEFAULT) {
                limitIndex++
            }

            if (skipRow(limitIndex, sourceRow)) {
                return@eachRow
            }

            reusablePresentationRow.sourceRow = sourceRow
            reusablePresentationRow.rowIndex = rowNumberIndex++

            rowProcessor(reusablePresentationRow)
        }
    }

    // We don't know which rows are the last ones until all rows have been seen, so
    // the most recent rows are kept in a queue. The totals row is stored separately
    // so it can be shown at the end.
    private fun eachRowLimitLast(rowProcessor: (PresentationRow) -> Unit) {
        var totalsRow: ResultSetRow? = null
        // Queue capacity is fixed, independent of numRows.
        val rowQueue = ResultSetRowEvictingQueue(1000, resultSet.metadata)
        var limitIndex = 0L
        var rowNumberIndex = 0L

        resultSet.eachRow { sourceRow ->

            // count true rows, not total rows
            if (sourceRow.rowType == RowType.DEFAULT) {
                limitIndex++
            }

            // There are enough rows to still be in the last X rows
            if (limitIndex <= limitDisplayedRows.numRows) {
                rowQueue.add(sourceRow)
            } else if (sourceRow.rowType != RowType.TOTAL) {
                // we have too many rows, so the front of the queue
                // is no longer among the last X rows
                if (limitDisplayedRows.visibility == HIDE) {
                    // if we're hiding, the row leaving the queue is
                    // emitted right away instead of kept for the end
                    reusablePresentationRow.sourceRow = rowQueue.element()
                    reusablePresentationRow.rowIndex = rowNumberIndex++

                    rowProcessor(reusablePresentationRow)
                }

                rowQueue.evictedAdd(sourceRow)
            } else if (sourceRow.rowType == RowType.TOTAL) {
                // hold on to the totals to show
                // at the end, so stash it here for the moment
                totalsRow = sourceRow
            }
        }

        // HIDE has already emitted everything outside the tail, so the queued rows are dropped.
        if (limitDisplayedRows.visibility == SHOW) {
            rowQueue.forEach { row: ResultSetRow ->
                reusablePresentationRow.sourceRow = row
                reusablePresentationRow.rowIndex = rowNumberIndex++

                rowProcessor(reusablePresentationRow)
            }
        }

        // The totals row always comes after the data rows, continuing the same rowIndex sequence.
        totalsRow?.let {
            reusablePresentationRow.sourceRow = it
            reusablePresentationRow.rowIndex = rowNumberIndex++
            rowProcessor(reusablePresentationRow)
        }
    }
}
