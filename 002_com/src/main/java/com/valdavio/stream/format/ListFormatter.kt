/*
 * Splits a cell string on the record separator, formats each record with the wrapped formatter,
 * and joins the results with commas.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

class ListFormatter(val listedFormatter: CellFormatter) : CellFormatter {
    override fun getNullableFormattedValue(cell: ResultSetCell): String? =
        cell.string?.let { nonNullValue ->
            val recordMetadata = ColumnMetadata("record", ColumnType.STRING)
            // One cell is reused and its value overwritten for each record, so the wrapped
            // formatter must not keep the cell it is given.
            val recordCell = InMemoryResultSetCell(null, recordMetadata)

            // For example, "a|RECORD|b" becomes "a, b" when the wrapped formatter returns records
            // unchanged. A null record formats as empty text.
            nonNullValue.split(SEPARATOR)
                .joinToString(JOINER) { record ->
                    recordCell.value = record
                    listedFormatter.getFormattedValue(recordCell)
                }
        }

    /**
     * Unlike the default, JSON output is formatted too.
     */
    override fun getJsonFormattedValue(cell: ResultSetCell) = getNullableFormattedValue(cell)

    companion object {
        const val SEPARATOR = "|RECORD|"
        private const val JOINER = ", "
    }
}
