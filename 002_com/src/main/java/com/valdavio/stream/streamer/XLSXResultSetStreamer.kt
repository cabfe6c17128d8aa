/*
 * Streams a tabular result into an XLSX archive, written straight to the output stream one row at
 * a time. At start, a throwaway Apache POI workbook is built with the per-column number formats
 * and any conditional formats. Its zip entries are copied into the output, except the worksheet
 * and shared-strings parts, and the worksheet's column widths and conditional-formatting XML are
 * kept as text. The worksheet entry then stays open while each outputRow appends one row element.
 * outputEnd closes it with the saved conditional formatting and adds shared strings from a
 * classpath template. ZipStreamer allows only one open entry, so calls must run start, rows, end
 * and close in that order.
 */
package com.valdavio.stream.streamer

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.vis.ConditionalFormat
import com.valdavio.stream.format.vis.ConditionalFormatProcessor
import com.valdavio.stream.presentation.InMemoryPresentationCell
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.presentation.generatePivotHeaders
import com.valdavio.stream.utils.ExcelUtils
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.max
import org.apache.commons.text.StringEscapeUtils
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class XLSXResultSetStreamer(
    outputStream: OutputStream,
    private val escapeExcelMacros: Boolean,
) : ResultSetStreamer() {
    private val bufferedOutputStream = outputStream.buffered()
    private val zipOut = ZipStreamer(bufferedOutputStream)
    /**
     * Maps a zero-based column to the index of the cell style made for its number format; columns
     * without a format have no entry and get no s attribute.
     */
    private val columnIdxToStyleIdx = mutableMapOf<Int, Int>()
    /**
     * Next 1-based Excel row number; set to 1 at start and raised after each written row.
     */
    private var rowCount = 0
    /**
     * Column count used in every row's spans attribute; the header size, or 1 for an error sheet
     * that has no columns.
     */
    private var maxCols = 0
    /**
     * Conditional-formatting XML taken from the template sheet and written after sheetData in
     * outputEnd; stays empty without conditional formats.
     */
    private var conditionalFormatting = ""
    /**
     * Set once the worksheet entry is closed; after that an error can no longer be added as a row.
     */
    private var finishedWritingSheet = false
    /**
     * The template sheet's cols element holding column widths, or empty; it goes into the sheet
     * prologue before sheetData.
     */
    private var colsElement = ""
    /**
     * The template must be copied before the worksheet entry is opened, since ZipStreamer rejects
     * a second open entry; the worksheet entry then stays open until outputEnd.
     */
    override fun outputStart(header: PresentationHeader) {
        writeTemplateXLSXToStream(header.cells, header.conditionalFormats)
        zipOut.writeFileHeader(SHEET_FILE_NAME)
        zipOut.write(getSheetFileHeader(colsElement))
        maxCols = header.cells.size
        rowCount = 1

        for (it in generatePivotHeaders(header)) {
            outputRow(it)
        }
        // Header cells are rebuilt as STRING cells so that outputRow writes them as inline text,
        // never as numbers or dates.
        val headerCells =
            header.cells.map {
                InMemoryPresentationCell(
                    it.nullableFormattedValue,
                    it.fieldName,
                    it.fieldLabel,
                    it.formattedFieldName,
                    LookmlFieldType.STRING,
                    it.pivotType,
                    it.fieldCategory,
                    it.fieldAlignment,
                    false,
                    null,
                    false,
                    false,
                )
            }
        val newHeader = PresentationHeader(headerCells)
        // With no columns no header row is written, so an error sheet goes straight on to its
        // error row.
        if (header.cells.isNotEmpty()) {
            outputRow(newHeader)
        }
    }

    /**
     * Builds the template in memory with POI and copies its parts into the output archive. Styles
     * are made only for columns whose format is set and is neither "0" nor empty, and the map
     * assumes that POI numbers new styles 1, 2, ... after default style 0. Example: formats [null,
     * "#,##0.00", "0", "yyyy-mm-dd"] map column 1 to style 1 and column 3 to style 2.
     */
    private fun writeTemplateXLSXToStream(
        headerCells: List<PresentationCell>,
        conditionalFormats: List<ConditionalFormat>,
    ) {
        val templateStream = ByteArrayOutputStream()
        val workbook = XSSFWorkbook()
        val sheet = workbook.createSheet()
        val format = workbook.createDataFormat()
        val row = sheet.createRow(0)

        if (conditionalFormats.isNotEmpty()) {
            ConditionalFormatProcessor.addConditionalFormatting(sheet, headerCells, conditionalFormats)
        }
        var styleIdx = 1
        headerCells.map(PresentationCell::valueFormat).forEachIndexed { idx, valueFormat ->
            if (valueFormat != "0" && valueFormat != null && valueFormat != "") {
                // This is not meant to be 1:1 to the columns (since
                // if #1 has no format and #2 does, #2 should have index 1)
                columnIdxToStyleIdx[idx] = styleIdx
                styleIdx++
                val cell = row.createCell(idx)
                val style = workbook.createCellStyle()
                style.dataFormat = format.getFormat(valueFormat)
                cell.cellStyle = style
                // Width is in 1/256 of a character: "yyyy-mm-dd hh:mm:ss" (19 chars) gives 20*256
                // = 5120, and shorter formats get at least 10*256 = 2560.
                sheet.setColumnWidth(
                    idx,
                    max(MIN_COLUMN_WIDTH, valueFormat.length + 1) * 256,
                )
            }
        }
        // Writes one string cell just past the header columns; the template's worksheet and
        // shared-strings parts are dropped below, so this cell never reaches the output.
        val cell = row.createCell(headerCells.size)
        cell.setCellValue("shared_string")

        workbook.write(templateStream)
        // Reads back the archive POI just wrote, entry by entry; an entry's data can be read only
        // while it is the current entry.
        val zipInputStream = ZipInputStream(templateStream.toByteArray().inputStream())
        while (true) {
            val entry = zipInputStream.nextEntry ?: break
            if (conditionalFormats.isNotEmpty()) {
                if (entry.name == SHEET_FILE_NAME) {
                    // The sheet entry can be read only once, so its cols are taken from the same text.
                    val sheetData = ExcelUtils.extractData(zipInputStream)
                    conditionalFormatting = ConditionalFormatProcessor.extractConditionalFormattingData(sheetData.byteInputStream())
                    colsElement = extractColsElement(sheetData.byteInputStream())
                    continue
                } else if (conditionalFormats.any(ConditionalFormat::strikethrough) &&
                    entry.name == STYLES_FILE_NAME
                ) {
                    // With a strikethrough format, the styles part is copied in its rewritten form
                    // instead of as is.
                    ConditionalFormatProcessor
                        .replaceEscapementTypeWithStrikethrough(zipInputStream)
                        .also {
                            writeInputStreamToStream(entry.name, it)
                        }
                    continue
                }
            }
            // Without conditional formats only the cols element is needed from the sheet; the
            // entry is then skipped as a generated file.
            if (entry.name == SHEET_FILE_NAME) {
                colsElement = extractColsElement(zipInputStream)
            }
            // The worksheet and shared strings are written by this class itself; copying them too
            // would repeat entry names, which ZipOutputStream rejects.
            if (entry.name in GENERATED_FILES) {
                continue
            }
            writeInputStreamToStream(entry.name, zipInputStream)
        }
    }

    /**
     * Returns the cols element from the last line of the sheet XML, or an empty string when the
     * text has no <cols>. Example: a last line "<worksheet ...><cols><col min="2" max="2"
     * width="10.0"/></cols><sheetData>...</worksheet>" yields "<cols><col min="2" max="2"
     * width="10.0"/></cols>".
     */
    private fun extractColsElement(inStream: InputStream): String {
        val sheetData = ExcelUtils.extractData(inStream)
        val initialRegexp = Regex("^.*<cols>")
        val finalRegexp = Regex("</cols>.*\$")
        if (!sheetData.contains("<cols>")) {
            return ""
        } else {
            // Initial replacement removes a prelude like <data>..... <cols>...</cols> ...</data>, keeping only "<cols>...</cols> ...</data>'
            // Second replacement removes chars after the </cols> tag
            return sheetData.split("\n").last()
                .replaceFirst(initialRegexp, "<cols>")
                .replace(finalRegexp, "</cols>")
        }
    }

    /**
     * Appends one row element to the open worksheet entry. Styled columns write the unformatted
     * value so that the cell's number format renders it, and other columns write the formatted
     * text. Numbers go in a plain <v>, styled dates as Excel serial numbers and the rest as inline
     * strings, so no cell refers to the shared-strings part.
     */
    override fun outputRow(row: PresentationRow) {
        zipOut.write("<row r=\"$rowCount\" spans=\"1:$maxCols\">")
        row.eachCellIndexed { columnIndex, cell ->
            val styleString = if (columnIdxToStyleIdx.containsKey(columnIndex)) " s=\"${columnIdxToStyleIdx[columnIndex]}\"" else ""
            val colString = getColString(columnIndex)
            val str =
                if (styleString.isEmpty()) {
                    cell.nullableFormattedValue
                } else {
                    cell.unformattedValue?.toString()
                }
            // A null value writes an empty cell.
            if (str == null) {
                zipOut.write("<c r=\"$colString$rowCount\"$styleString/>")
            } else {
                when (cell.lookmlFieldType.baseType) {
                    LookmlFieldBaseType.NUMBER -> {
                        zipOut.write("<c r=\"$colString$rowCount\"$styleString><v>${StringEscapeUtils.escapeXml10(str)}</v></c>")
                    }
                    LookmlFieldBaseType.DATETIME -> {
                        if (styleString.isNotEmpty()) {
                            // A styled date that cannot be converted stops the export with
                            // DateParseException; no text is written into a date-formatted cell.
                            ExcelUtils.convertToExcelDate(str)?.also {
                                zipOut.write("<c r=\"$colString$rowCount\"$styleString><v>$it</v></c>")
                            } ?: throw DateParseException(str)
                        } else {
                            zipOut.write(
                                "<c r=\"$colString$rowCount\" t=\"inlineStr\"$styleString><is><t>${StringEscapeUtils.escapeXml10(str)}</t></is></c>",
                            )
                        }
                    }
                    else -> {
                        // Macro escaping applies only to STRING and OTHER fields, and it runs on
                        // text that is already XML-escaped.
                        val shouldEscapeExcelMacros =
                            escapeExcelMacros &&
                                (
                                    cell.lookmlFieldType.baseType == LookmlFieldBaseType.STRING ||
                                        cell.lookmlFieldType.baseType == LookmlFieldBaseType.OTHER
                                )
                        val escapedString =
                            StringEscapeUtils.escapeXml10(str)
                                .let {
                                    if (shouldEscapeExcelMacros) ExcelUtils.escapeExcelMacros(it) else it
                                }
                        zipOut.write("<c r=\"$colString$rowCount\" t=\"inlineStr\"$styleString><is><t>$escapedString</t></is></c>")
                    }
                }
            }
        }
        zipOut.write(END_ROW)
        rowCount++
    }

    /**
     * Turns a zero-based column index into Excel letters: col / 26 picks a leading letter (0 means
     * none) and col % 26 the trailing one. Examples: 0 gives "A", 25 "Z", 26 "AA", 27 "AB", 701
     * "ZZ".
     */
    private fun getColString(col: Int): String {
        val preDigit = col / 26
        val endDigit = col % 26

        val preChar =
            if (preDigit == 0) {
                ""
            } else {
                ('A'.code + (preDigit - 1)).toChar().toString()
            }
        val endChar = ('A'.code + endDigit).toChar().toString()
        return preChar + endChar
    }

    /**
     * Closes the worksheet and adds the shared-strings part, so it must run after the last
     * outputRow. rowCount - 1 is the last row written: a header plus three data rows leave
     * rowCount at 5, so 4 is passed to adjust the saved conditional formatting.
     */
    override fun outputEnd() {
        val conditionalFormattingAdjustMaxRows =
            ConditionalFormatProcessor.updateMaxRowCount(
                conditionalFormatting,
                rowCount - 1,
            )
        zipOut.write(getSheetFileFooter(conditionalFormattingAdjustMaxRows))
        zipOut.writeFileFooter()
        finishedWritingSheet = true
        writeTemplateFileToStream(SHARED_STRINGS_FILE_NAME)
    }

    private fun writeTemplateFileToStream(filename: String) {
        // Reads the template from the classpath under excel_file_template/; getResourceAsStream
        // returns null when the resource is absent.
        val fileInputStream = javaClass.classLoader.getResourceAsStream("excel_file_template/$filename")
        writeInputStreamToStream(filename, fileInputStream)
    }

    /**
     * Copies the stream into a new entry in COPY_BUFFER_SIZE-byte chunks until read returns -1; a
     * null stream produces an empty entry. No other entry may be open when this is called.
     */
    private fun writeInputStreamToStream(
        filename: String,
        inputStream: InputStream?,
    ) {
        zipOut.writeFileHeader(filename)
        val data = ByteArray(COPY_BUFFER_SIZE)
        var byteCount: Int
        while (true) {
            byteCount = inputStream?.read(data, 0, COPY_BUFFER_SIZE) ?: break
            if (byteCount == -1) {
                break
            }
            zipOut.write(data, 0, byteCount)
        }
        zipOut.writeFileFooter()
    }

    override fun close() {
        // Closing the zip stream writes the archive's central directory, without which the output
        // is not a readable XLSX.
        zipOut.close()
        bufferedOutputStream.close()
    }

    /**
     * Writes the error as an extra sheet row. Before start, an empty header is used to copy the
     * template and open the worksheet. After outputEnd the entry is closed, so the error is thrown
     * instead. maxCols is raised to 1 so the spans attribute is never "1:0".
     */
    override fun sendError(
        error: String,
        details: Map<String, Any?>,
    ) {
        if (finishedWritingSheet) {
            throw UnexpectedErrorException(error)
        }
        if (!started) {
            outputStart(PresentationHeader(listOf()))
            started = true
        }
        if (maxCols == 0) {
            maxCols += 1
        }

        val errorRow = buildErrorRow(error, details)
        outputRow(errorRow)
    }

    /**
     * Wraps ZipOutputStream and tracks whether an entry is open, so writes outside an entry and
     * nested entries fail with IllegalStateException.
     */
    private class ZipStreamer(out: OutputStream) {
        private val zipOutputStream = ZipOutputStream(out)
        private var fileOpen = false

        fun verifyExpectedFileState(open: Boolean) {
            if (fileOpen != open) {
                throw IllegalStateException("File ${if (fileOpen) "already" else "not"} open")
            }
        }

        fun writeFileHeader(fileName: String) {
            verifyExpectedFileState(false)
            fileOpen = true
            zipOutputStream.putNextEntry(ZipEntry(fileName))
        }

        fun writeFileFooter() {
            verifyExpectedFileState(true)
            zipOutputStream.closeEntry()
            fileOpen = false
        }

        fun write(data: String) {
            // Kotlin's toByteArray encodes as UTF-8, matching the encoding declared in the sheet
            // prologue.
            val byteArrayData = data.toByteArray()
            write(byteArrayData)
        }

        fun write(byteArrayData: ByteArray) {
            verifyExpectedFileState(true)
            zipOutputStream.write(byteArrayData)
        }

        fun write(
            byteArrayData: ByteArray,
            offset: Int,
            length: Int,
        ) {
            verifyExpectedFileState(true)
            zipOutputStream.write(byteArrayData, offset, length)
        }

        fun close() {
            zipOutputStream.close()
        }
    }

    private companion object {
        internal const val COPY_BUFFER_SIZE = 2048
        internal const val MIN_COLUMN_WIDTH = 10

        internal const val END_ROW = "</row>"

        internal const val SHEET_FILE_NAME = "xl/worksheets/sheet1.xml"
        internal const val SHARED_STRINGS_FILE_NAME = "xl/sharedStrings.xml"
        internal const val STYLES_FILE_NAME = "xl/styles.xml"

        val GENERATED_FILES =
            setOf(
                SHEET_FILE_NAME,
                SHARED_STRINGS_FILE_NAME,
            )

        /**
         * Builds the worksheet prologue up to an open <sheetData>, inside which the rows are
         * written; newlines are removed so the prologue is a single line.
         */
        private fun getSheetFileHeader(colsElement: String): String {
            return """
                <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                <worksheet xmlns="http://schemas.openxmlformats.org/spreadsheetml/2006/main" xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships">
                <sheetViews><sheetView tabSelected="1" workbookViewId="0"/></sheetViews>
                <sheetFormatPr defaultRowHeight="15"/>
                $colsElement
                <sheetData>
            """.trimIndent().replace("\n", "")
        }

        /**
         * Closes sheetData and puts the conditional formatting between it and pageMargins, the
         * order the worksheet schema expects.
         */
        private fun getSheetFileFooter(conditionalFormatting: String): String {
            return """
                </sheetData>
                $conditionalFormatting
                <pageMargins left="0.7" right="0.7" top="0.75" bottom="0.75" header="0.3" footer="0.3"/>
                </worksheet>
            """.trimIndent().replace("\n", "")
        }
    }
}
