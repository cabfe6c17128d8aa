/*
 * Streams a result set as a JSON array with one object per row, written through a buffered writer.
 * outputStart must run first: it opens the array and, for each header cell, caches the escaped
 * label and records a pivot key by column position. outputRow then turns each non-index cell into
 * a key. Unpivoted cells become flat "label":value pairs. Pivoted cells become nested objects
 * keyed by their pivot key, and objects stay open while consecutive cells share a key prefix.
 * outputEnd closes the array, and close flushes and closes both streams.
 */
package com.valdavio.stream.streamer

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.presentation.ErrorPresentationCell
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.InMemoryPresentationRow
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationPivotType
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.pivot.PivotedResultOrdering
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter

class RowOnlyJsonResultSetStreamer(
    outputStream: OutputStream,
    private val useFieldNames: Boolean,
    override val applyFormatting: Boolean,
) :
    ResultSetStreamer() {
    override val preferredPivotOrdering: PivotedResultOrdering = PivotedResultOrdering.ByAggregateField

    private val bufferedOutputStream = BufferedOutputStream(outputStream)
    private val writer = OutputStreamWriter(bufferedOutputStream)
    /**
     * Controls the comma-and-newline separator, which is written before every row except the
     * first.
     */
    private var firstRow = true
    /**
     * Header labels are escaped once in outputStart, and withDefault makes getValue escape any
     * label that is not cached, such as pivot field names and values met in outputRow.
     */
    private val escapedColumnLabels =
        mutableMapOf<String?, String>().withDefault { escape(it) }
    /**
     * Holds one entry per header cell, by position: an empty list for an unpivoted column,
     * otherwise the column label followed by alternating pivot field names and values.
     */
    private val pivotKeys = mutableListOf<List<String?>>()

    override fun outputStart(header: PresentationHeader) {
        writer.write(L_BRACKET)
        header.cells.map { cell ->
            val label = getCellLabel(cell)
            escapedColumnLabels[label] = escape(label)
            when (val pivotType = cell.pivotType) {
                is PresentationPivotType.Unpivoted -> pivotKeys.add(listOf())
                is PresentationPivotType.Pivoted -> pivotKeys.add(buildPivotKey(label, pivotType))
            }
        }
    }

    private fun getCellLabel(cell: PresentationCell) =
        if (useFieldNames) cell.formattedFieldName else cell.fieldLabel

    /**
     * Example: column "count" pivoted by one cell with field "status" and value "open" gives
     * ["count","status","open"].
     */
    private fun buildPivotKey(
        columnName: String,
        pivotType: PresentationPivotType.Pivoted,
    ): MutableList<String?> {
        val pivotKey = arrayListOf<String?>(columnName)
        val keysAndValues = pivotType.pivotCells.flatMap { cell ->
            listOf(
                if (useFieldNames) cell.formattedFieldName else cell.fieldLabel,
                cell.nullableFormattedValue,
            )
        }
        pivotKey.addAll(keysAndValues)
        return pivotKey
    }

    override fun outputRow(row: PresentationRow) {
        if (firstRow) {
            firstRow = false
        } else {
            writer.write(COMMA)
            writer.write(NEW_LINE)
        }
        writer.write(L_BRACE)
        // Counts the row object plus every nested object still open. A key of n items opens n-1
        // objects, so ["count","status","open"] writes "count":{"status":{"open":value.
        var unclosedBraces = 1
        var lastPivotKey: List<String?> = emptyList()
        // Index cells are skipped, and this counter moves the position from which commas are
        // written, so a leading comma appears only after the first real cell when index cells come
        // first.
        var firstCellIdx = 0
        row.eachCellIndexed { cellIdx, cell ->
            if (cell.fieldCategory == FieldCategory.INDEX) {
                firstCellIdx++
                return@eachCellIndexed
            }
            when (cell.pivotType) {
                is PresentationPivotType.Unpivoted -> {
                    // Leaving a pivoted run closes all nested objects, so the flat pair lands
                    // directly in the row object.
                    while (unclosedBraces > 1) {
                        writer.write(R_BRACE)
                        unclosedBraces--
                    }
                    lastPivotKey = emptyList()
                    if (cellIdx > firstCellIdx) {
                        writer.write(COMMA)
                    }
                    // step through all keys and values
                    // for example, this needs to print like "ca_state":"AK"
                    writer.write(escapedColumnLabels.getValue(getCellLabel(cell)))
                    writer.write(COLON)

                    // now append value
                    writeCell(cell)
                }
                is PresentationPivotType.Pivoted -> {
                    // pivotKeys is indexed by position, so the row's cells must line up with the
                    // header cells given to outputStart.
                    val currentPivotKey = pivotKeys[cellIdx]

                    // Close the nested objects of the previous pivot key where it differs from the current one
                    lastPivotKey.zip(currentPivotKey).forEachIndexed { idx, keys ->
                        if (idx < currentPivotKey.size - 1 && keys.first != keys.second) {
                            writer.write(R_BRACE)
                            writer.write(R_BRACE)
                            unclosedBraces -= 2
                        }
                    }

                    if (cellIdx > firstCellIdx) {
                        writer.write(COMMA)
                    }
                    // step through all keys and values, opening a nested object for every key but the last
                    // for example, this needs to print like "count":{"pivot_field":{"value_1":1,"value_2":2}}
                    var pivotKeyChanged = false
                    // Matching leading items are skipped because their objects are still open.
                    // From the first differing item onward, every item is written, reopening
                    // objects below it. In the example above, only "closed": follows the comma.
                    currentPivotKey.forEachIndexed { idx, item ->
                        if (pivotKeyChanged || lastPivotKey.isEmpty() || lastPivotKey[idx] != item) {
                            pivotKeyChanged = true
                            writer.write(escapedColumnLabels.getValue(item))
                            writer.write(COLON)

                            if (idx < currentPivotKey.size - 1) {
                                writer.write(L_BRACE)
                                unclosedBraces++
                            }
                        }
                    }

                    // now append value
                    writeCell(cell)

                    lastPivotKey = currentPivotKey
                }
            }
        }
        // Closes the row object and any nested objects left open by a trailing pivoted cell.
        repeat(unclosedBraces) {
            writer.write(R_BRACE)
        }
    }

    /**
     * Writes only the bracket, so output may stay buffered until close.
     */
    override fun outputEnd() {
        writer.write(R_BRACKET)
    }

    override fun close() {
        writer.close()
        bufferedOutputStream.close()
    }

    /**
     * The first cell carries the message, followed by one cell per detail entry, with the entry's
     * key passed for all three name arguments.
     */
    override fun buildErrorRow(
        error: String,
        details: Map<String, Any?>,
    ): PresentationRow {
        val errorCell = ErrorPresentationCell(error)
        val detailCells = details.map { ErrorPresentationCell(it.value, it.key, it.key, it.key) }
        return InMemoryPresentationRow(
            rowType = RowType.ERROR,
            cells = listOf(errorCell) + detailCells,
        )
    }

    private fun writeCell(cell: PresentationCell) {
        // applyFormatting picks display text over JSON text, and null from either is written as
        // JSON null.
        val cellText = if (applyFormatting) cell.nullableFormattedValue else cell.jsonFormattedValue
        if (cellText == null) {
            writer.write(NULL_REPLACEMENT)
        } else {
            when {
                // Location values are written verbatim as ready JSON.
                cell.lookmlFieldType == LookmlFieldType.LOCATION -> {
                    writer.write(cellText)
                }
                else -> when (cell.lookmlFieldType.baseType) {
                    LookmlFieldBaseType.STRING, LookmlFieldBaseType.OTHER -> {
                        writer.write(escape(cellText))
                    }
                    LookmlFieldBaseType.NUMBER -> {
                        // Numbers with a value format are written as escaped strings, while
                        // unformatted numbers go out bare.
                        if (cell.valueFormat != null) {
                            writer.write(escape(cellText))
                        } else {
                            writer.write(cellText)
                        }
                    }
                    else -> {
                        if (cell.lookmlFieldType == LookmlFieldType.DATE_YEAR) {
                            if (cell.valueFormat != null) {
                                writer.write(escape(cellText))
                            } else {
                                writer.write(cellText)
                            }
                        } else {
                            // Remaining base types are wrapped in quotes without escaping.
                            writer.write(TEXT_DELIMITER.plus(cellText).plus(TEXT_DELIMITER))
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a quoted JSON string literal. Null text becomes the quoted word "null", not a JSON
     * null, and a"b becomes "a\"b".
     */
    private fun escape(text: String?): String {
        val nonNullText = text ?: NULL_REPLACEMENT
        val builder = StringBuilder(TEXT_DELIMITER)
        for (c in nonNullText) {
            // The quote, backslash and control characters are escaped.
            // Everything else is copied as-is.
            if (c == TEXT_DELIMITER_CHAR || c == ESCAPE_CHAR) {
                builder.append(ESCAPE)
            }
            when (c) {
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                else -> if (c.code < 0x20) builder.append("\\u%04x".format(c.code)) else builder.append(c)
            }
        }
        builder.append(TEXT_DELIMITER)
        return builder.toString()
    }

    private companion object {
        const val L_BRACKET = "["
        const val R_BRACKET = "]"
        const val L_BRACE = "{"
        const val R_BRACE = "}"
        const val COMMA = ","
        const val NEW_LINE = "\n"
        const val COLON = ":"
        const val NULL_REPLACEMENT = "null"
        const val ESCAPE_CHAR = '\\'
        const val TEXT_DELIMITER_CHAR = '"'
        const val ESCAPE = "\\"
        const val TEXT_DELIMITER = "\""
    }
}
