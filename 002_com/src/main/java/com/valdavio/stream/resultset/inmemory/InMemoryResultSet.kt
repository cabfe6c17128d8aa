/*
 * Exposes a two-dimensional array as a result set, handing each row to the processor as a light
 * view indexed into the array. All views share one cell per column, and each read copies the
 * current row's value into that cell. A cell obtained from one row therefore changes once another
 * row is read. fromRawData builds the array, padding short rows with null.
 */
package com.valdavio.stream.resultset.inmemory

import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType

class InMemoryResultSet(
    private val arr: Array<Array<Any?>>,
    override val metadata: ResultSetMetadata,
    private val rowTypes: List<RowType>? = null
) : ResultSet {

    /**
     * Maps each label to its column position; with duplicate labels the last position wins.
     */
    private val mapping =
        metadata.columnLabels
            .mapIndexed { index, label -> label to index }
            .toMap()

    private val cells =
        metadata.columns.map { columnMetadata ->
            InMemoryResultSetCell(
                value = null,
                columnMetadata = columnMetadata
            )
        }

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        arr.forEachIndexed { idx, _ ->
            rowProcessor(InMemoryResultSetRow(idx))
        }
    }

    private inner class InMemoryResultSetRow(
        private val rowIdx: Int
    ) : ResultSetRow() {

        /**
         * Without rowTypes every row is DEFAULT; otherwise the list is read at this row's index.
         */
        override var rowType: RowType = rowTypes?.get(rowIdx) ?: RowType.DEFAULT

        override fun eachCell(cellProcessor: (ResultSetCell) -> Unit) {
            // Iterates the row's own length, which fromRawData makes equal to the column count.
            arr[rowIdx].forEachIndexed { idx, value ->
                cells[idx].value = value
                cellProcessor(cells[idx])
            }
        }

        override fun get(columnIndex: Int): ResultSetCell? {
            if (columnIndex < 0 || columnIndex >= arr[rowIdx].size) {
                return null
            }
            // Overwrites the shared cell, so callers must read the value before fetching another
            // row's cell in the same column.
            cells[columnIndex].value = arr[rowIdx][columnIndex]
            return cells[columnIndex]
        }

        override fun get(columnLabel: String): ResultSetCell? {
            val idx = mapping[columnLabel] ?: return null
            return get(idx)
        }
    }

    companion object {

        fun fromRawData(
            rawData: List<List<Any?>>,
            columnLabels: List<String>,
            columnTypes: List<ColumnType>,
            rowTypes: List<RowType>? = null
        ): InMemoryResultSet {

            val metadata =
                InMemoryResultSetMetadata(
                    columnLabels = columnLabels,
                    columnTypes = columnTypes
                )

            // Each raw row must have at most as many cells as there are columns; with three
            // columns, [1, 2] becomes [1, 2, null].
            val rows = Array(rawData.size) { Array<Any?>(metadata.columns.size) { null } }

            rawData.forEachIndexed { rowIndex, row ->
                row.forEachIndexed { cellIndex, cell ->
                    rows[rowIndex][cellIndex] = cell
                }
            }

            return InMemoryResultSet(
                arr = rows,
                metadata = metadata,
                rowTypes = rowTypes
            )
        }

    }
}
