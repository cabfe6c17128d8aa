/*
 * Adapts a java.sql.ResultSet to the ResultSet interface. Column types and labels are read once,
 * when the object is built. Each label is made unique by adding a numeric suffix. eachRow makes
 * one row wrapper and then moves the JDBC cursor forward, so its cells read values from whichever
 * row is current. The same row object is passed for every row, so its values are valid only during
 * the callback.
 */
package com.valdavio.stream.resultset.jdbc

import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import java.sql.ResultSetMetaData

/**
 * [ResultSet] implementation backed by a [java.sql.ResultSet] instance.
 */
class JDBCResultSet(private val resultSet: java.sql.ResultSet) : ResultSet {
    private class JDBCResultSetMetadata(resultSetMetadata: ResultSetMetaData) : ResultSetMetadata {
        private val count = resultSetMetadata.columnCount

        val types = (1..count).map {
            ColumnType.fromSqlType(resultSetMetadata.getColumnType(it))
        }

        val originalLabels: List<String> = (1..count).map {
            resultSetMetadata.getColumnLabel(it)
        }

        // columns sharing a label get a numeric suffix so that each one can be looked up by its label
        @Suppress("DEPRECATION")
        override val columns: List<ColumnMetadata> = disambiguateColumnLabels(originalLabels).zip(types) { label, type ->
            ColumnMetadata(label, type)
        }

        /**
         * Counts how often each original label has appeared; for example, [a, b, a, a] becomes [a,
         * b, a_2, a_3], with the first occurrence left unchanged.
         */
        private fun disambiguateColumnLabels(labels: List<String>): List<String> {
            val labelCounter = LinkedHashMap<String, Int>()
            val disambiguatedLabels = ArrayList<String>()

            for (label in labels) {
                val count = labelCounter.getOrDefault(label, 0)
                val unambiguousLabel = if (count == 0) label else "${label}_${count + 1}"
                disambiguatedLabels.add(unambiguousLabel)
                labelCounter[label] = count + 1
            }

            return disambiguatedLabels
        }
    }

    override val metadata: ResultSetMetadata = JDBCResultSetMetadata(resultSet.metaData)

    private class JDBCResultSetCell(
            private val resultSet: java.sql.ResultSet,
            private val columnIndex: Int,
            override val columnMetadata: ColumnMetadata
    ) : ResultSetCell {
        // Cells are indexed from 0 but JDBC columns start at 1, hence the +1; the value comes from
        // whatever row the cursor is on now.
        override val string get() = resultSet.getString(columnIndex + 1)
        override val `object` get() = resultSet.getObject(columnIndex + 1)
    }

    private class JDBCResultSetRow(private val resultSet: java.sql.ResultSet, metadata: ResultSetMetadata) : ResultSetRow() {
        private val cells = metadata.columns.mapIndexed { idx, columnMetadata ->
            JDBCResultSetCell(resultSet, idx, columnMetadata)
        }
        /**
         * Keys are the disambiguated labels, so a second column labelled a is reached as a_2.
         */
        private val cellsMap = cells.associateBy { it.columnMetadata.label }

        override fun eachCell(cellProcessor: (ResultSetCell) -> Unit) {
            for (cell in cells) {
                cellProcessor(cell)
            }
        }

        /**
         * Indexing the list throws for an index out of range rather than returning null, unlike
         * the lookup by label below.
         */
        override operator fun get(columnIndex: Int): ResultSetCell? = cells[columnIndex]
        override operator fun get(columnLabel: String) = cellsMap[columnLabel]
    }

    @Suppress("DEPRECATION")
    override fun eachRow(rowProcessor: (row: ResultSetRow) -> Unit) {
        val rowWrapper = JDBCResultSetRow(resultSet, metadata)

        // Each call to next() moves the cursor forward, and rows already passed are not read
        // again.
        while (resultSet.next()) {
            rowProcessor(rowWrapper)
        }
    }

}
