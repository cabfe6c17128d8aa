/*
 * Writes a result set as a plain XML document: a root element holding one row element per row,
 * each with one column element per cell. outputStart writes the declaration and opening root tag,
 * then emits pivot header rows and the header row exactly like data rows. outputRow writes each
 * data row, outputEnd closes the root tag, and close releases the streams. The calls must come in
 * that order to get well-formed XML. Output is buffered, so nothing is guaranteed to reach the
 * target stream before close.
 */
package com.valdavio.stream.streamer

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.presentation.generatePivotHeaders
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import org.apache.commons.text.StringEscapeUtils

class XMLResultSetStreamer constructor(outputStream: OutputStream) : ResultSetStreamer() {
    private val bufferedOutputStream: BufferedOutputStream = BufferedOutputStream(outputStream)
    /**
     * No charset is passed, so characters are encoded with the platform default charset.
     */
    private val writer: OutputStreamWriter = OutputStreamWriter(bufferedOutputStream)

    override fun outputStart(header: PresentationHeader) {
        writer.write(DOC_HEADER)
        generatePivotHeaders(header).forEach { outputRow(it) }
        // A header without cells adds no empty row element.
        if (header.cells.isNotEmpty()) {
            outputRow(header)
        }
    }

    override fun outputRow(row: PresentationRow) {
        writer.write(ROW_HEADER)
        row.eachCell { cell: PresentationCell ->
            writer.write(CELL_HEADER)
            // A null value still writes an empty column element, which keeps column positions
            // aligned across rows.
            val str = cell.nullableFormattedValue

            if (str != null) {
                // Numbers are written as-is, everything else is XML-escaped
                when (cell.lookmlFieldType.baseType) {
                    LookmlFieldBaseType.NUMBER -> writer.write(str)
                    else -> StringEscapeUtils.ESCAPE_XML10.translate(str, writer)
                }
            }
            writer.write(CELL_FOOTER)
        }
        writer.write(ROW_FOOTER)
    }

    override fun outputEnd() {
        writer.write(DOC_FOOTER)
    }

    override fun close() {
        // Closing the writer first flushes its pending encoded characters into the buffered
        // stream.
        writer.close()
        bufferedOutputStream.close()
    }

    private companion object {
        const val DOC_HEADER = "<?xml version=\"1.0\"?>\n<root>\n"

        const val ROW_HEADER = "  <row>\n"

        const val CELL_HEADER = "    <column>"

        const val CELL_FOOTER = "</column>\n"

        const val ROW_FOOTER = "  </row>\n"

        const val DOC_FOOTER = "</root>\n"
    }
}
