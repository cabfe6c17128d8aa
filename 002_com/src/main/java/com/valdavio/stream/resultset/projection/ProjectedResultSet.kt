/*
 * Presents a source result set with only the columns whose labels are in the visible set, without
 * copying rows. The metadata filters the column list and maps projected indexes to source indexes.
 * Each row lookup goes through that map or the label set, then reads the cell from the current
 * source row.
 */
package com.valdavio.stream.resultset.projection

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow

/**
 * Wrap a Result Set to present only the subset of Columns with matching Names
 *
 * @param sourceResultSet The Wrapped Result Set
 * @param visibleColumns A Set of Column Names to Include in the Projection
 */
class ProjectedResultSet(
    private val sourceResultSet: ResultSet,
    private val visibleColumns: Set<String>
) : ResultSet {

    override val metadata = ProjectedResultSetMetadata(
        sourceResultSet.metadata
    )

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        // One wrapper is reused for every source row, so a processor must not keep it past its
        // callback; setting sourceRow also copies the row type.
        val processed = ProjectedResultSetRow()
        sourceResultSet.eachRow { processed.sourceRow = it; rowProcessor(processed) }
    }

    inner class ProjectedResultSetMetadata(
        metadata: ResultSetMetadata
    ) : ResultSetMetadata {

        override val columns = metadata
            .columns
            .filter { visibleColumns.contains(it.label) }

        /**
         * Maps projected index to source index; source labels [a, b, c] with visible {a, c} give
         * 0→0 and 1→2.
         */
        val columnMapping = HashMap<Int, Int>()

        init {
            var idx = 0
            metadata.columnLabels.forEachIndexed { columnIdx, label ->
                if(visibleColumns.contains(label)){
                    columnMapping[idx++] = columnIdx
                }
            }
        }

    }

    private inner class ProjectedResultSetRow : ResultSetRow() {

        private var sourceRowValue : ResultSetRow? = null
        var sourceRow : ResultSetRow
            get() = sourceRowValue ?: throw NullPointerException("'sourceRow' must not be null")
            set(row) {
                sourceRowValue = row
                rowType = row.rowType
            }


        /**
         * Indexes are projected positions; one with no mapping, such as 2 for two visible columns,
         * returns null.
         */
        override fun get(columnIndex: Int): ResultSetCell? {
            val mappedIdx = metadata.columnMapping[columnIndex]
            return if (mappedIdx != null) sourceRow[mappedIdx] else null
        }

        override fun get(columnLabel: String): ResultSetCell? {
            return when {
                visibleColumns.contains(columnLabel) -> {
                    sourceRow[columnLabel]
                }
                else -> null
            }
        }

        override fun eachCell(cellProcessor: (ResultSetCell) -> Unit) {
            // Source indexes are reused as projected indexes; those past the projection's width
            // have no mapping and are skipped, so each visible cell comes out once, in projected
            // order.
            sourceRow.eachCellIndexed { idx, _ ->
                this[idx]?.apply(cellProcessor)
            }
        }

    }

}
