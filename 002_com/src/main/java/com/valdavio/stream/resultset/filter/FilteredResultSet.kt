/*
 * Wraps a result set so rows for which the predicate returns true are never passed on, while the
 * metadata stays that of the base set.
 */
package com.valdavio.stream.resultset.filter

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow

class FilteredResultSet(
    private val baseResultSet: ResultSet,
    private val skipRow: (ResultSetRow) -> Boolean
) : ResultSet {

    override val metadata: ResultSetMetadata = baseResultSet.metadata

    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        baseResultSet.eachRow { resultSetRow ->
            if (skipRow(resultSetRow)) {
                // Returns only from this lambda, so iteration continues with the next row.
                return@eachRow
            }
            rowProcessor(resultSetRow)
        }
    }
}
