/*
 * Presents one integer update count as a result set with one row and one INT column labelled
 * update_count. The cell is built once, and each call to eachRow hands the processor a new row
 * that wraps that same cell.
 */
package com.valdavio.stream.resultset.updatecount

import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

class UpdateCountResultSet(updateCount: Int) : ResultSet {
    override val metadata: ResultSetMetadata = UpdateCountResultSetMetadata()

    /**
     * Declares the same single column that the cell carries, so metadata and row agree.
     */
    class UpdateCountResultSetMetadata : ResultSetMetadata {
        override val columns: List<ColumnMetadata> =
            listOf(ColumnMetadata("update_count", ColumnType.INT))
    }

    private val cell =
        InMemoryResultSetCell(updateCount, ColumnMetadata("update_count", ColumnType.INT))

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        rowProcessor(UpdateCountResultSetRow(cell))
    }

    private class UpdateCountResultSetRow(private val cell: ResultSetCell) : ResultSetRow() {
        override fun eachCell(cellProcessor: (ResultSetCell) -> Unit) {
            cellProcessor(cell)
        }

        /**
         * The row has only one column, so any index except 0 gives null.
         */
        override operator fun get(columnIndex: Int): ResultSetCell? {
            return if (columnIndex == 0) cell else null
        }

        /**
         * The label is matched against the cell's own column metadata, and any other label gives
         * null.
         */
        override operator fun get(columnLabel: String): ResultSetCell? {
            return if (columnLabel == cell.columnMetadata.label) cell else null
        }
    }
}
