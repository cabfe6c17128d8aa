/*
 * Writes a presentation result as a pipe-delimited Markdown table, with no size cap. A Markdown
 * table needs its alignment row directly under its first row. So outputStart emits the first row
 * (the first pivot header row if there is one, otherwise the field header), then an alignment row
 * built from the field header cells, then the remaining pivot rows and the field header as
 * ordinary rows. outputRow writes each later row in the same cell format, and close flushes the
 * output.
 */
package com.valdavio.stream.streamer

import com.valdavio.stream.presentation.FieldAlignment
import com.valdavio.stream.presentation.InMemoryPresentationCell
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.presentation.generatePivotHeaders
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter

class MarkdownResultSetStreamer(outputStream: OutputStream) : ResultSetStreamer() {

    private val bufferedOutputStream = BufferedOutputStream(outputStream)
    private val writer = OutputStreamWriter(bufferedOutputStream)

    override fun outputStart(header: PresentationHeader) {
        val pivotHeaderRows = generatePivotHeaders(header)
        if (pivotHeaderRows.isNotEmpty()) {
            val firstHeader = pivotHeaderRows.first()
            outputRow(firstHeader)
            outputAlignmentRow(header)
            // Index 0 is skipped because the first pivot row was already written above the
            // alignment row.
            pivotHeaderRows.forEachIndexed { idx, row -> if (idx > 0) outputRow(row) }
            if (header.cells.isNotEmpty()) {
                outputRow(header)
            }
        } else if (header.cells.isNotEmpty()) {
            outputRow(header)
            outputAlignmentRow(header)
        }
    }

    private fun outputAlignmentRow(header: PresentationHeader) {
        // Each alignment cell copies the header cell's metadata but carries the marker as its
        // value. LEFT gives ":---", and every other alignment gives "---:".
        val alignmentCells = header.cells.map {
            val alignment = when (it.fieldAlignment) {
                FieldAlignment.LEFT -> LEFT_ALIGNMENT
                else -> RIGHT_ALIGNMENT
            }
            InMemoryPresentationCell(
                value = alignment,
                fieldName = it.fieldName,
                fieldLabel = it.fieldLabel,
                formattedFieldName = it.formattedFieldName,
                lookmlFieldType = it.lookmlFieldType,
                pivotType = it.pivotType,
                fieldCategory = it.fieldCategory,
                fieldAlignment = it.fieldAlignment,
                usesLiquid = false,
                valueFormat = it.valueFormat,
                isApproximate = false,
            )
        }
        val alignmentRow: PresentationHeader = PresentationHeader(alignmentCells)
        outputRow(alignmentRow)
    }

    override fun outputRow(row: PresentationRow) {
        row.eachCell {
            // Cells "a" and "b" produce "| a | b |\n", because writeEscapedText adds the space
            // after each value.
            writer.write("$FIELD_SEPARATOR ")
            writeEscapedText(it.formattedValue)
        }
        writer.write("$FIELD_SEPARATOR\n")
    }

    /**
     * "\n" and "\r" become two-character escapes so a value stays on one line. "|" becomes an
     * entity so it cannot split a column. The trailing space pads before the next separator. For
     * example, "a|b" is written as "a&#124;b ".
     */
    private fun writeEscapedText(text: String) {
        text.forEach {
            val escapedChar = when (it) {
                '\n' -> "\\n"
                '\r' -> "\\r"
                FIELD_SEPARATOR -> ESCAPED_FIELD_SEPARATOR
                else -> null
            }
            if (escapedChar == null) {
                // Characters that need no escape are written one at a time by their char code.
                writer.write(it.toInt())
            } else {
                writer.write(escapedChar)
            }
        }
        writer.write(" ")
    }

    override fun close() {
        writer.close()
        bufferedOutputStream.close()
    }

    private companion object {
        const val FIELD_SEPARATOR = '|'
        const val ESCAPED_FIELD_SEPARATOR = "&#124;"
        const val LEFT_ALIGNMENT = ":---"
        const val RIGHT_ALIGNMENT = "---:"
    }
}
