/*
 * Classifies each source row as a default row, a subtotal or dropped by reading a divider column
 * for each grouping column, then passes kept rows on with their new type. eachRow buffers the
 * previous source row, kept or not, and counts consecutive subtotals. getRowType uses both the
 * buffer and the count to decide.
 */
package com.valdavio.stream.resultset.subtotal

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.buffered.BufferedResultSetRow

class DividerFieldSubtotaledResultSet(
    private val sourceResultSet: ResultSet,
    groupingColumnNames: List<String>,
    private val subtotalColumnNames: List<String>,
    private val numPivotCols: Int,
    private val dividerPrefix: String
) : ResultSet {

    /**
     * Grouping columns are examined last-first, each keeping its original index for the divider
     * name; prefix "d" and index 2 give column "d2".
     */
    private val reversedColumnsAndIndexes = groupingColumnNames.withIndex().reversed()
    private var countConsecutiveSubtotalRows = 0

    override val metadata = sourceResultSet.metadata

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        val prevRow = BufferedResultSetRow(metadata)
        sourceResultSet.eachRowIndexed { index, currentRow ->
            val type = getRowType(currentRow, if (index == 0L) null else prevRow)
            when (type) {
                RowType.SUBTOTAL -> countConsecutiveSubtotalRows++
                else -> countConsecutiveSubtotalRows = 0
            }
            // Buffered before the null check, so the next row is compared with the previous source
            // row even when that one was dropped.
            prevRow.bufferWithRow(currentRow)
            type?.let {
                prevRow.rowType = type
                // The source row object itself is passed on, with its type overwritten.
                currentRow.rowType = type
                rowProcessor(currentRow)
            }
        }
    }

    private fun getRowType(
        currentRow: ResultSetRow,
        prevRow: ResultSetRow?
    ): RowType? {
        // Set once a later grouping column has no divider value; the row can then no longer be a default row
        var mustBeSubTotal = false

        reversedColumnsAndIndexes.forEach { (index, columnName) ->
            val divColName = dividerPrefix + index
            val null1 = currentRow[columnName]?.`object` == null
            val dividerValue = currentRow[divColName]?.`object`

            // A null grouping value whose divider is 1, as a Long or an Int, drops the row.
            if ((null1 && (dividerValue == 1L || dividerValue == 1))) {
                return null
            }

            if (dividerValue == null) {
                // A divider present on the previous row but missing here ends a group. This gives
                // a subtotal unless the column is the first, sits at index numPivotCols, or the
                // run of subtotals already reaches the number of subtotal columns; with two
                // subtotal columns, a third subtotal in a row is dropped.
                if (prevRow != null && prevRow[divColName]?.`object` != null) {
                    return when {
                        index == 0 || index == numPivotCols -> null
                        countConsecutiveSubtotalRows >= subtotalColumnNames.size -> null
                        else -> RowType.SUBTOTAL
                    }
                }
                mustBeSubTotal = true
            } else {
                return when {
                    isDuplicateRow(currentRow, prevRow) -> null
                    mustBeSubTotal -> null
                    else -> RowType.DEFAULT
                }
            }
        }
        // Reached only when every divider is null and none was set on the previous row, or when
        // there are no grouping columns.
        return null
    }

    /**
     * Compares every column by object equality; the first row, having no previous row, is never a
     * duplicate.
     */
    private fun isDuplicateRow(firstRow: ResultSetRow, secondRow: ResultSetRow?): Boolean =
        secondRow != null && metadata.columnLabels.all {
            firstRow[it]?.`object` == secondRow[it]?.`object`
        }

}
