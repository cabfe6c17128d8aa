/*
 * Writes presentation rows as delimited text through a FastCSV appender that wraps the given
 * stream, using a configurable field separator. outputStart first writes the pivot header rows
 * from generatePivotHeaders, then the header row if it has any cells. outputRow writes each cell's
 * formatted value as a field and ends the line. close closes the appender before the writer it
 * appends to.
 */
package com.valdavio.stream.streamer

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.presentation.generatePivotHeaders
import com.valdavio.stream.utils.ExcelUtils
import de.siegmar.fastcsv.writer.CsvAppender
import de.siegmar.fastcsv.writer.CsvWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

class CSVResultSetStreamer(
    outputStream: OutputStream,
    fieldSeparator: Char,
    private val escapeExcelMacros: Boolean,
) : ResultSetStreamer() {
    /**
     * No charset is given, so the platform default encoding is used.
     */
    private val writer = OutputStreamWriter(outputStream)
    private val csvWriter = CsvWriter().also { it.setFieldSeparator(fieldSeparator) }
    private val appender: CsvAppender = csvWriter.append(writer)

    override fun outputRow(row: PresentationRow) {
        row.eachCell { cell: PresentationCell ->
            var cellText: String = cell.formattedValue
            // Only STRING and OTHER values are escaped when the flag is set. Numbers, dates and
            // other types are written as formatted.
            when (cell.lookmlFieldType.baseType) {
                LookmlFieldBaseType.STRING, LookmlFieldBaseType.OTHER -> if (escapeExcelMacros) {
                    cellText = ExcelUtils.escapeExcelMacros(cellText)
                }

                else -> { }
            }
            appender.appendField(cellText)
        }
        appender.endLine()
    }

    override fun outputStart(header: PresentationHeader) {
        generatePivotHeaders(header).forEach { headerRow ->
            outputRow(headerRow)
        }
        // A header with no cells writes no line at all.
        if (header.cells.isNotEmpty()) {
            outputRow(header)
        }
    }

    override fun close() {
        appender.close()
        writer.close()
    }
}
