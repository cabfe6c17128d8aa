package com.valdavio.stream.resultset.subtotal

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType

/**
 * A result set wrapper for subtotaled data that filters rows based on a subtotal column.
 *
 * This class processes a source result set containing rows with values in a designated subtotal column.
 * The subtotal column determines whether a row represents a subtotal (non-zero value) or default data (zero or null).
 * The processor only forwards rows where the subtotal value is less than or equal to the specified subtotalFieldsCount,
 * effectively limiting the output to the relevant hierarchical subtotal levels.
 */
class SubtotaledResultSet(
    private val sourceResultSet: ResultSet,
    private val subtotalColumnLabel: String,
    private val subtotalFieldsCount: Int
) : ResultSet {

    override val metadata: ResultSetMetadata = sourceResultSet.metadata

    /**
     * Fails at construction, before any row is read.
     */
    init {
        if (!metadata.columnLabels.contains(subtotalColumnLabel)) {
            throw MissingSubtotalColumnException(subtotalColumnLabel)
        }
    }

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        // Int objects are used as is; other values are parsed from text, which throws on
        // non-numeric strings.
        sourceResultSet.eachRow { sourceRow ->
            val subtotalValue = sourceRow[subtotalColumnLabel]?.`object` as? Int
                ?: sourceRow[subtotalColumnLabel]?.string?.toInt()

            // Type is set even on rows dropped below; zero or missing means DEFAULT.
            sourceRow.rowType = if (subtotalValue != null && subtotalValue != 0) {
                RowType.SUBTOTAL
            } else {
                RowType.DEFAULT
            }

            // Rows without a value are dropped; a count of 2 passes levels 0 to 2 and drops 3.
            if (subtotalValue != null && subtotalValue <= subtotalFieldsCount) {
                rowProcessor(sourceRow)
            }
        }
    }
}
