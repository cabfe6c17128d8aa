/*
 * Wraps a source result set and passes every source row to the processor, then adds one extra row
 * of type TOTAL. That row is built from the totals list and shares the source metadata, so callers
 * see one more row than the source holds.
 */
package com.valdavio.stream.resultset.total

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.buffered.BufferedResultSetRow

class TotaledResultSet(
    private val sourceResultSet: ResultSet,
    private val totals: List<Map<String, Any?>>,
) : ResultSet {
    override val metadata: ResultSetMetadata = sourceResultSet.metadata

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        // Process source result set
        sourceResultSet.eachRow(rowProcessor)

        //Add row with totals
        var idx = 0

        // Totals are matched to columns in order, one single-entry map per totaled column
        val totalsList: List<Number?> = metadata.columnLabels.map { columnLabel: String ->
            if (idx >= totals.size) {
                null
            } else if (totals.get(idx).keys.first() == columnLabel) {
                totals.get(idx++).values.first() as? Number
            } else {
                null
            }
        }

        // The totals row is built after the source rows are done, so it always comes last.
        val totalsRow = BufferedResultSetRow(metadata)
        totalsRow.rowType = RowType.TOTAL
        totalsRow.bufferWithList(totalsList)
        rowProcessor(totalsRow)
    }
}
