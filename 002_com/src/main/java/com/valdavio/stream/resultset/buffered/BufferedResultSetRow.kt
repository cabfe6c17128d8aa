/*
 * Holds one reusable row. Its cells are built once from the metadata and then overwritten in place
 * from a label map, from another row, or from a positional list.
 */
package com.valdavio.stream.resultset.buffered

import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

open class BufferedResultSetRow(metadata: ResultSetMetadata) : ResultSetRow() {

    private val cells = metadata.columns.map { columnMetadata ->
        InMemoryResultSetCell(
            value = null,
            columnMetadata = columnMetadata
        )
    }

    /**
     * With duplicate labels, the last column wins for lookups by label.
     */
    private val cellsMap = cells.associateBy { it.columnMetadata.label }

    override fun eachCell(cellProcessor: (ResultSetCell) -> Unit) {
        cells.forEach {
            cellProcessor(it)
        }
    }

    override fun get(columnIndex: Int): ResultSetCell? {
        return cells[columnIndex]
    }

    override fun get(columnLabel: String): ResultSetCell? {
        return cellsMap[columnLabel]
    }

    /**
     * Labels absent from the map set their cell to null rather than leaving it unchanged.
     */
    fun bufferWithMap(newValues: Map<String, Any?>) {
        cells.forEach { cell ->
            val newValue = newValues[cell.columnMetadata.label]
            cell.value = newValue
        }
    }

    /**
     * Copies by position and also takes the source row's type; a source with more cells than this
     * row has columns throws.
     */
    open fun bufferWithRow(row: ResultSetRow) {
        row.eachCellIndexed { idx, cell ->
            cells[idx].value = cell.`object`
        }
        rowType = row.rowType
    }

    /**
     * Unlike bufferWithRow, keeps the current row type, and a shorter list leaves the trailing
     * cells unchanged.
     */
    fun bufferWithList(newValues: List<Any?>) {
        newValues.forEachIndexed { idx, newValue ->
            cells[idx].value = newValue
        }
    }

}
