/*
 * Emits a source result set one row behind, holding the previous row in a buffer until the next
 * row arrives. The buffered row is compared with the incoming one on the grouping columns (all but
 * the last) and on the subtotal columns, and the two results decide whether it is emitted, marked
 * as a subtotal, or dropped. After the source ends, the last buffered row is typed by position and
 * left out if it looks like the total.
 */
package com.valdavio.stream.resultset.subtotal

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.buffered.BufferedResultSetRow

class BufferedSubtotaledResultSet(
    private val sourceResultSet: ResultSet,
    private val subtotalColumns: List<String>,
    private val groupingColumns : List<String>
) : ResultSet {

    override val metadata = sourceResultSet.metadata

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        // The same buffer object goes to the processor every time, so its contents change after
        // the callback returns.
        val ingest = BufferedResultSetRow(metadata)
        sourceResultSet.eachRowIndexed { idx, source ->
            if (idx > 0) {
                // groupingColumns must not be empty, since subList(0, -1) would throw; the last
                // grouping column is never compared.
                val isSubtotalByGroupColumns = groupingColumns
                    .subList(0, groupingColumns.size - 1)
                    .any { ingest[it]?.`object` != source[it]?.`object` }
                val isSubtotalBySubtotalColumns = subtotalColumns
                    .any { ingest[it]?.`object` != source[it]?.`object` }

                when {
                    // When only one of the two comparisons sees a change, the buffered row is
                    // overwritten by the new one without being emitted.
                    isSubtotalByGroupColumns != isSubtotalBySubtotalColumns -> {
                        ingest.bufferWithRow(source)
                    }
                    else -> {
                        if (isSubtotalByGroupColumns) {
                            ingest.rowType = RowType.SUBTOTAL
                        } else {
                            // When neither comparison sees a change, the buffered row takes the
                            // incoming row's type, not its own.
                            ingest.rowType = source.rowType
                        }
                        rowProcessor(ingest)
                        ingest.bufferWithRow(source)
                    }
                }
            } else {
                ingest.bufferWithRow(source)
            }
        }
        // handle final row
        if (isProbablySubtotalRow(ingest)) {
            ingest.rowType = RowType.SUBTOTAL
        }
        if (!isProbablyTotalRow(ingest)) {
            rowProcessor(ingest)
        }
    }

    /**
     * A row with a null or empty value in any of the columns after the first is treated as a subtotal
     */
    private fun isProbablySubtotalRow(row: BufferedResultSetRow): Boolean {
        // Checks columns by position, 1 to subtotalColumns.size, not by name; with two subtotal
        // columns, null or an empty string in column 1 or 2 makes it a subtotal.
        subtotalColumns.indices.forEach { index ->
            val value = row[index + 1]?.string
            if (value?.isEmpty() != false) {
                return true
            }
        }
        return false
    }

    /**
     * The total row has a null value in the first column in the result set
     */
    private fun isProbablyTotalRow(row: BufferedResultSetRow): Boolean =
        metadata.columns.isNotEmpty() && row[0]?.`object` == null

}
