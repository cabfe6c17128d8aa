/*
 * Renders a presentation result as an HTML page with a single table: outputStart writes the page
 * opening, the caller-supplied head and the header rows, outputRow writes one table row per call,
 * and outputEnd closes the table, body and page. When limit is nonzero, every write adds to
 * outputBytesSize, and outputRow drops rows once that count passes the limit. outputEnd then adds
 * a note inside the table saying that not all results fit. Calls must come in the order
 * outputStart, rows, outputEnd and then close, or the markup is left unbalanced.
 */
package com.valdavio.stream.streamer

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.sanitizer.HTMLSanitizer
import com.valdavio.stream.presentation.FieldAlignment
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.presentation.generatePivotHeaders
import com.valdavio.stream.resultset.RowType
import java.io.BufferedOutputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import org.apache.commons.text.StringEscapeUtils

/**
 * Writes a [PresentationResult] as an HTML table to an [OutputStream].
 */
class HtmlResultSetStreamer(
    outputStream: OutputStream,
    private val htmlHead: String,
    private val limit: Int,
    noBase64Imgs: Boolean,
) : ResultSetStreamer() {

    private val bufferedOutputStream = BufferedOutputStream(outputStream)
    private val writer = OutputStreamWriter(bufferedOutputStream)
    private val sanitizer = HTMLSanitizer(noBase64Imgs)
    /**
     * Running byte count of everything written, markup and head included; it only grows while
     * limit is nonzero, so a limit of 0 means no cap.
     */
    private var outputBytesSize = 0

    private fun writeAndUpdateSize(str: String) {
        writer.write(str)
        if (limit != 0) {
            // Kotlin's toByteArray encodes as UTF-8, so a character such as "é" adds 2 to the
            // count.
            outputBytesSize += str.toByteArray().size
        }
    }

    /**
     * The count uses the unescaped input, not what is written. For example, "<" adds 1 byte to the
     * count although "&lt;" is emitted.
     */
    private fun escapedWriteAndUpdateSize(str: String) {
        StringEscapeUtils.ESCAPE_HTML4.translate(str, writer)
        if (limit != 0) {
            outputBytesSize += str.toByteArray().size
        }
    }

    override fun outputStart(header: PresentationHeader) {
        writeAndUpdateSize(HTML_OPEN)
        writeAndUpdateSize(htmlHead)
        writeAndUpdateSize(BODY_OPEN)
        writeAndUpdateSize(TABLE_OPEN)
        // Pivot header rows and the field header row go through outputRow, so they count toward
        // the limit and are skipped if the head alone already exceeds it.
        generatePivotHeaders(header).forEach { outputRow(it) }
        if (header.cells.isNotEmpty()) {
            outputRow(header)
        }
    }

    override fun outputRow(row: PresentationRow) {
        // The limit is only checked before a row starts, so the row that crosses it is written in
        // full. For example, with limit 100 and a count of 95, a 50-byte row is still written
        // (count 145) and the next row is skipped.
        if (isLimitReached()) {
            return
        }
        val type = row.rowType
        when (type) {
            // TOTAL and SUBTOTAL rows get a class on the tr; every other row type, including
            // HEADER and ERROR, gets a bare tr.
            RowType.TOTAL -> writeAndUpdateSize(TR_OPEN_TOTAL)
            RowType.SUBTOTAL -> writeAndUpdateSize(TR_OPEN_SUBTOTAL)
            else -> writeAndUpdateSize(TR_OPEN)
        }
        when (type) {
            RowType.HEADER -> row.eachCell { emitHeaderCell(it) }
            else -> row.eachCell { emitCell(it, type) }
        }
        writeAndUpdateSize(TR_CLOSE)
    }

    private fun emitHeaderCell(cell: PresentationCell) {
        writeAndUpdateSize(TH_OPEN)
        // Header cells are always left-aligned, and INDEX cells are labelled dimension here,
        // unlike in emitCell.
        val cellType = if (cell.fieldCategory == FieldCategory.MEASURE) MEASURE else DIMENSION
        writeAndUpdateSize("$cellType' align='$LEFT'>")
        val cellText = cell.formattedValue
        escapedWriteAndUpdateSize(cellText)
        writeAndUpdateSize(TH_CLOSE)
    }

    private fun emitCell(cell: PresentationCell, type: RowType) {
        writeAndUpdateSize(TD_OPEN)
        // The class attribute is built over three writes. A right-aligned measure in a total row
        // gives "<td class='measure total' align='right'>".
        val cellType = when (cell.fieldCategory) {
            FieldCategory.DIMENSION -> DIMENSION
            FieldCategory.MEASURE -> MEASURE
            FieldCategory.INDEX -> INDEX
        }
        writeAndUpdateSize(cellType)
        val rowType = when (type) {
            RowType.TOTAL -> " $TOTAL'"
            RowType.SUBTOTAL -> " $SUBTOTAL'"
            else -> "'"
        }
        writeAndUpdateSize(rowType)
        val alignment = if (cell.fieldAlignment == FieldAlignment.RIGHT) RIGHT else LEFT
        writeAndUpdateSize(" align='$alignment'>")
        val cellText = cell.formattedValue
        if (cell.isApproximate) {
            // The symbol is written as raw markup ahead of the value, so it renders as ≅ and is
            // never escaped.
            writeAndUpdateSize(APPROX_SYMBOL)
        }
        if (cell.usesLiquid) {
            // Liquid output goes through the sanitizer instead of being escaped, so the markup it
            // keeps is rendered as HTML.
            writeAndUpdateSize(sanitizer.sanitize(cellText))
        } else {
            when (cell.lookmlFieldType.baseType) {
                // Only STRING and OTHER values are escaped; all other base types are written as
                // they are.
                LookmlFieldBaseType.STRING, LookmlFieldBaseType.OTHER -> escapedWriteAndUpdateSize(cellText)
                else -> writeAndUpdateSize(cellText)
            }
        }
        writeAndUpdateSize(TD_CLOSE)
    }

    override fun outputEnd() {
        if (isLimitReached()) {
            // The note sits inside the table, just before its closing tag, and it is written even
            // though the count is already past the limit.
            writeAndUpdateSize(LIMIT_REACHED_MESSAGE)
        }
        writeAndUpdateSize(TABLE_CLOSE)
        writeAndUpdateSize(BODY_CLOSE)
        writeAndUpdateSize(HTML_CLOSE)
    }

    /**
     * The comparison is strict, so a count exactly equal to the limit still lets the next row
     * through.
     */
    private fun isLimitReached() = limit != 0 && outputBytesSize > limit

    override fun close() {
        // Closing the writer flushes its pending characters into the buffered stream before that
        // stream is closed.
        writer.close()
        bufferedOutputStream.close()
    }

    private companion object {
        const val HTML_OPEN = "<html>\n"
        const val HTML_CLOSE = "\n</html>"
        const val BODY_OPEN = "\n<body>"
        const val BODY_CLOSE = "\n</body>"
        const val TABLE_OPEN = "\n<table>"
        const val TABLE_CLOSE = "\n</table>"
        const val TR_OPEN = "\n<tr>"
        const val TR_OPEN_TOTAL = "\n<tr class='total'>"
        const val TR_OPEN_SUBTOTAL = "\n<tr class='subtotal'>"
        const val TR_CLOSE = "</tr>"
        const val TH_OPEN = "<th class='"
        const val TH_CLOSE = "</th>"
        const val TD_OPEN = "<td class='"
        const val TD_CLOSE = "</td>"
        const val MEASURE = "measure"
        const val DIMENSION = "dimension"
        const val INDEX = "index"
        const val TOTAL = "total"
        const val SUBTOTAL = "subtotal"
        const val LEFT = "left"
        const val RIGHT = "right"
        const val APPROX_SYMBOL = "&cong; "
        const val LIMIT_REACHED_MESSAGE =
            "<p>NOTE: Looker could not fit all of the results for this query in an email. " +
                "Use the link at the top to open the full query in Looker and see all results.</p>"
    }
}
