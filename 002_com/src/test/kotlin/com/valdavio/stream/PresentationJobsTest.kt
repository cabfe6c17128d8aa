/*
 * Checks the presentation layer end to end, from a fixed orders result set through each streamer
 * to formatted text, JSON, XML or an XLSX workbook read back with POI. orders() builds a new
 * five-row source on each call: four data rows and one total row. Each test wraps that source with
 * the shared fields list and a VisFormatMetadata in a PresentationResultSet, then reads it back
 * through table(), stream() or error(). Further tests cover cell formatters, tile JSON, the MD5
 * digest writer, skipped conditional formats and JSON output for a pivoted result.
 */
package com.valdavio.stream

import com.fasterxml.jackson.databind.ObjectMapper
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.adapter.DigestStreamWriter
import com.valdavio.stream.adapter.HellToolOutputStream
import com.valdavio.stream.adapter.RubyAPI
import com.valdavio.stream.adapter.StreamWriter
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.format.value.ValueFormatMetadata
import com.valdavio.stream.format.vis.ConditionalFormat
import com.valdavio.stream.format.vis.Constraint
import com.valdavio.stream.format.vis.Gradient
import com.valdavio.stream.format.vis.LimitDisplayedRows
import com.valdavio.stream.format.vis.LimitDisplayedRowsSection
import com.valdavio.stream.format.vis.LimitDisplayedRowsVisibility
import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.presentation.BooleanApproxStrategy
import com.valdavio.stream.presentation.FieldAlignment
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.FieldMetadata
import com.valdavio.stream.presentation.PresentationResult
import com.valdavio.stream.presentation.PresentationResultSet
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.inmemory.InMemoryResultSet
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell
import com.valdavio.stream.resultset.pivot.PivotedResultOrdering
import com.valdavio.stream.resultset.pivot.PivotedResultSet
import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.streamer.CSVResultSetStreamer
import com.valdavio.stream.streamer.HtmlResultSetStreamer
import com.valdavio.stream.streamer.MarkdownResultSetStreamer
import com.valdavio.stream.streamer.ResultSetStreamer
import com.valdavio.stream.streamer.RowOnlyJsonResultSetStreamer
import com.valdavio.stream.streamer.XLSXResultSetStreamer
import com.valdavio.stream.streamer.XMLResultSetStreamer
import com.valdavio.valueformat.localization.UserFormat
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.ComparisonOperator
import org.apache.poi.ss.usermodel.ConditionalFormattingThreshold.RangeType
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.security.MessageDigest

class PresentationJobsTest {
    /**
     * With the default user format this pattern renders 1234.5 as "1,234.50" and 5.0 as "5.00", as
     * the assertions below expect.
     */
    private val money = ValueFormatMetadata("#,##0.00", UserFormat.DEFAULT_USER_FORMAT, false)

    /**
     * The order matches the source columns region, amount and flag. The qualified names are what
     * vis settings and JSON keys refer to, and the two labels are the long and short header texts.
     */
    private val fields = listOf(
        FieldMetadata("region", "orders.region", FieldCategory.DIMENSION, LookmlFieldType.STRING, FieldAlignment.LEFT,
            "Orders Region", "Region", BooleanApproxStrategy(false), true, CellFormatter.formatterForFieldType(LookmlFieldType.STRING)),
        FieldMetadata("amount", "orders.amount", FieldCategory.MEASURE, LookmlFieldType.SUM, FieldAlignment.RIGHT,
            "Orders Amount", "Amount", BooleanApproxStrategy(false), true, CellFormatter.formatterForFieldType(LookmlFieldType.SUM, money)),
        FieldMetadata("flag", "orders.flag", FieldCategory.DIMENSION, LookmlFieldType.YESNO, FieldAlignment.LEFT,
            "Orders Flag", "Flag", BooleanApproxStrategy(false), true, CellFormatter.formatterForFieldType(LookmlFieldType.YESNO)),
    )

    /**
     * "<west>" exercises HTML and XML escaping, and "=south" exercises the leading apostrophe
     * added by CSV and XLSX. The last row is a TOTAL whose region and flag are null and whose
     * amount 1270.0 equals 10.5 + 20.0 + 1234.5 + 5.0.
     */
    private fun orders() = InMemoryResultSet.fromRawData(
        listOf(listOf("east", 10.5, "Yes"), listOf("<west>", 20.0, "No"), listOf("north", 1234.5, "Yes"),
            listOf("=south", 5.0, "Yes"), listOf(null, 1270.0, null)),
        listOf("region", "amount", "flag"), listOf(ColumnType.STRING, ColumnType.DOUBLE, ColumnType.STRING),
        listOf(RowType.DEFAULT, RowType.DEFAULT, RowType.DEFAULT, RowType.DEFAULT, RowType.TOTAL))

    /**
     * Returns the header's formatted values as the first list, then one list per row, so tests can
     * compare whole tables.
     */
    private fun table(result: PresentationResult): List<List<String>> {
        val rows = mutableListOf(mutableListOf<String>().also { h -> result.header.eachCell { h += it.formattedValue } })
        result.eachRow { row -> rows += mutableListOf<String>().also { r -> row.eachCell { r += it.formattedValue } } }
        return rows
    }

    @Test
    fun `a presentation labels, numbers, hides and limits rows`() {
        // Traced against the expected table: hiddenPointsIfNo drops the "<west>" row, whose flag
        // is "No". The FIRST 2 limit then keeps east and north and drops "=south". The total row
        // stays with an empty row-number cell, and the flag column is hidden.
        val vis = VisFormatMetadata(showRowNumbers = true, showViewNames = false, seriesLabels = mapOf("orders.amount" to "Revenue"),
            limitDisplayedRows = LimitDisplayedRows(LimitDisplayedRowsVisibility.SHOW, LimitDisplayedRowsSection.FIRST, 2),
            hiddenFields = listOf("orders.flag"), hiddenPointsIfNo = listOf("orders.flag"))
        assertEquals(listOf(listOf("", "Region", "Revenue"), listOf("1", "east", "10.50"), listOf("2", "north", "1,234.50"),
            listOf("", "", "1,270.00")), table(PresentationResultSet(orders(), fields, vis)))

        // With default settings the header uses the long labels, and hideTotals removes the TOTAL
        // row so "=south" is last.
        val noTotals = VisFormatMetadata(hideTotals = true)
        assertEquals(listOf("Orders Region", "Orders Amount", "Orders Flag"),
            table(PresentationResultSet(orders(), fields, noTotals)).first())
        // The presentation itself leaves "=south" unprefixed; the apostrophe only appears in the
        // CSV and XLSX output.
        assertEquals(listOf("=south", "5.00", "Yes"), table(PresentationResultSet(orders(), fields, noTotals)).last())
    }

    /**
     * The bytes are read only after use has closed the streamer, so anything it writes on close is
     * included.
     */
    private fun stream(vis: VisFormatMetadata = VisFormatMetadata(), streamer: (OutputStream) -> ResultSetStreamer): ByteArray {
        val out = ByteArrayOutputStream()
        streamer(out).use { it.streamPresentationResult(PresentationResultSet(orders(), fields, vis), false) }
        return out.toByteArray()
    }

    private fun error(streamer: (OutputStream) -> ResultSetStreamer): String {
        val out = ByteArrayOutputStream()
        // outputEnd is called after sendError so that each format's closing output is also in the
        // buffer.
        streamer(out).use { it.sendError("query failed", mapOf("sql" to "select 1")); it.outputEnd() }
        return out.toString(Charsets.UTF_8)
    }

    @Test
    fun `a presentation streams as CSV, HTML, Markdown, JSON and XML, and so does an error`() {
        // The second data row is expected as "'=south" with an apostrophe, and "1,234.50" is
        // quoted because it contains the delimiter.
        val csv = stream { CSVResultSetStreamer(it, ',', true) }.toString(Charsets.UTF_8)
        assertEquals("Orders Region,Orders Amount,Orders Flag", csv.lines().first())
        assertTrue(csv.contains("'=south,5.00,Yes") && csv.contains("\"1,234.50\""), csv)

        val html = stream { HtmlResultSetStreamer(it, "", 0, true) }.toString(Charsets.UTF_8)
        assertTrue(html.contains("&lt;west&gt;") && html.contains("<tr class='total'>") && html.contains("1,234.50"), html)
        // With 200 in place of 0 the output must be shorter and must stop before the total row's
        // "1,270.00".
        val capped = stream { HtmlResultSetStreamer(it, "", 200, true) }.toString(Charsets.UTF_8)
        assertTrue(capped.length < html.length && !capped.contains("1,270.00"), capped)

        val markdown = stream { MarkdownResultSetStreamer(it) }.toString(Charsets.UTF_8).lines()
        // The alignment row follows FieldAlignment: LEFT gives ":---" and RIGHT gives "---:".
        assertEquals(listOf("| Orders Region | Orders Amount | Orders Flag |", "| :--- | ---: | :--- |"), markdown.take(2))

        val json = stream { RowOnlyJsonResultSetStreamer(it, true, true) }.toString(Charsets.UTF_8)
        // Values appear as formatted strings keyed by the qualified field name.
        assertTrue(json.startsWith("[{") && json.contains("\"orders.amount\":\"1,234.50\""), json)

        val xml = stream { XMLResultSetStreamer(it) }.toString(Charsets.UTF_8)
        assertTrue(xml.contains("&lt;west&gt;") && xml.contains("1,270.00"), xml)

        // Every streamer kind must carry the error message into its output; the CSV streamer is
        // built with its flag off here.
        for (streamer in listOf<(OutputStream) -> ResultSetStreamer>({ CSVResultSetStreamer(it, ',', false) },
                { HtmlResultSetStreamer(it, "", 0, true) }, { MarkdownResultSetStreamer(it) },
                { RowOnlyJsonResultSetStreamer(it, true, true) }, { XMLResultSetStreamer(it) })) {
            assertTrue(error(streamer).contains("query failed"))
        }
    }

    @Test
    fun `a presentation streams as an XLSX workbook with number formats, column widths and conditional formatting`() {
        // The booleans map onto the font checks below: bold on, italic off, strikeout on. The rule
        // applies only to orders.amount.
        val over = ConditionalFormat(RubyAPI.getConditionalFormatType("greater than"), listOf("100"), "#FF0000", "#0000FF",
            true, false, true, listOf("orders.amount"), null)
        // A three-stop scale with no lower constraint, a midpoint at the average and an upper
        // point at 2000. The expected thresholds are MIN, FORMULA and NUMBER.
        val scale = ConditionalFormat(RubyAPI.getConditionalFormatType("along a scale..."), listOf(), null, null, false, false, false,
            listOf(), Gradient(3, listOf("red", "yellow", "green"), null, Constraint(RubyAPI.getConstraintType("average"), null),
                Constraint(RubyAPI.getConstraintType("number"), 2000.0), false))
        // The formats are passed as [over, scale], which is the order read back at indexes 0 and
        // 1.
        val vis = RubyAPI.createVisFormatMetadata(false, true, mapOf(), false, null, listOf(), listOf(over, scale), listOf())
        val bytes = stream(vis) { XLSXResultSetStreamer(it, true) }
        XSSFWorkbook(bytes.inputStream()).use { workbook ->
            val sheet = workbook.getSheetAt(0)
            // POI column widths are in 1/256 of a character, so this checks a width of ten
            // characters for the amount column.
            assertEquals(10 * 256, sheet.getColumnWidth(1))
            val formatting = sheet.sheetConditionalFormatting
            assertEquals(2, formatting.numConditionalFormattings)
            val comparison = formatting.getConditionalFormattingAt(0)
            // Amount is column B, and rows 2 to 6 are the five rows below the header, including
            // the total.
            assertEquals("B2:B6", comparison.formattingRanges.single().formatAsString())
            with(comparison.getRule(0)) {
                assertEquals(ComparisonOperator.GT to "100", comparisonOperation to formula1)
                // argbHex includes the alpha byte, so only the last six hex digits, the RGB part,
                // are compared.
                assertEquals("FF0000", (patternFormatting.fillBackgroundColorColor as XSSFColor).argbHex.takeLast(6))
                assertTrue(fontFormatting.isBold && !fontFormatting.isItalic && fontFormatting.isStruckout)
            }
            val gradient = formatting.getConditionalFormattingAt(1).getRule(0).colorScaleFormatting
            assertEquals(listOf("FF0000", "FFFF00", "00FF00"), gradient.colors.map { (it as XSSFColor).argbHex.takeLast(6) })
            assertEquals(listOf(RangeType.MIN, RangeType.FORMULA, RangeType.NUMBER), gradient.thresholds.map { it.rangeType })
            // The average formula covers the same absolute range as the rule, and the upper
            // threshold keeps the constraint value 2000.
            assertEquals("AVERAGE(\$B\$2:\$B\$6)" to 2000.0, gradient.thresholds[1].formula to gradient.thresholds[2].value)
            assertEquals("Orders Region", sheet.getRow(0).getCell(0).stringCellValue)
            // Sheet row 3 is the third data row (north). It stays numeric and carries the field's
            // number format rather than a formatted string.
            assertEquals(1234.5, sheet.getRow(3).getCell(1).numericCellValue)
            assertEquals("#,##0.00", sheet.getRow(3).getCell(1).cellStyle.dataFormatString)
            assertEquals("'=south", sheet.getRow(4).getCell(0).stringCellValue)
            assertEquals(1270.0, sheet.getRow(5).getCell(1).numericCellValue)
            // The total row's null flag becomes a blank cell, not an empty string.
            assertEquals(CellType.BLANK, sheet.getRow(5).getCell(2).cellType)
        }
        val failed = ByteArrayOutputStream()
        // Even with its flag off and a null detail value, the error still yields a readable
        // workbook with the message in A1.
        XLSXResultSetStreamer(failed, false).use { it.sendError("query failed", mapOf("sql" to null)); it.outputEnd() }
        XSSFWorkbook(failed.toByteArray().inputStream()).use {
            assertEquals("query failed", it.getSheetAt(0).getRow(0).getCell(0).stringCellValue)
        }
    }

    @Test
    fun `number cells follow the value format and the user's separators`() {
        val cell = InMemoryResultSetCell(1234567.891, ColumnMetadata("n", ColumnType.DOUBLE))
        val periods = ValueFormatMetadata("#,##0.00", UserFormat.THOUSANDS_PERIOD_FORMAT, false)
        // THOUSANDS_PERIOD_FORMAT swaps the separators and the pattern rounds to two places:
        // 1234567.891 becomes "1.234.567,89".
        assertEquals("1.234.567,89", CellFormatter.formatterForFieldType(LookmlFieldType.NUMBER, periods).getFormattedValue(cell))
        // Without a value format the number keeps all its digits.
        assertEquals("1234567.891", CellFormatter.formatterForFieldType(LookmlFieldType.NUMBER).getFormattedValue(cell))
        assertEquals("", CellFormatter.formatterForFieldType(LookmlFieldType.STRING).getFormattedValue(InMemoryResultSetCell(null, cell.columnMetadata)))
    }

    @Test
    fun `a tile cell's JSON gives its south-west and north-east corners`() {
        val tile = InMemoryResultSetCell("0,0", ColumnMetadata("t", ColumnType.STRING))
        // At bin level 1, tile "0,0" spans longitude -180 to 0 and latitude 0 to the Web Mercator
        // limit.
        val json = ObjectMapper().readTree(CellFormatter.formatterForFieldType(LookmlFieldType.LOCATION, binLevel = 1).getJsonFormattedValue(tile))
        assertEquals(listOf(0.0, -180.0), listOf(json["latitude_sw"].asDouble(), json["longitude_sw"].asDouble()))
        // The north edge is rounded to four decimals because the Mercator latitude limit is not
        // exact.
        assertEquals(listOf(85.0511, 0.0), listOf(json["latitude_ne"].asDouble(), json["longitude_ne"].asDouble()).map { Math.round(it * 1e4) / 1e4 })
    }

    @Test
    fun `a caller's byte sink gets every byte and their MD5`() {
        val received = ByteArrayOutputStream()
        // The anonymous sink appends everything it receives to received, so the test can compare
        // the bytes with the digest.
        val digest = DigestStreamWriter(object : StreamWriter {
            override fun write(bytes: ByteArray) = received.write(bytes)
        })
        // A single byte 'a' plus two bytes from offset 1 of "xbcx" give "abc", which covers both
        // write overloads.
        HellToolOutputStream(digest).use { it.write('a'.code); it.write("xbcx".toByteArray(), 1, 2) }
        assertEquals("abc", received.toString(Charsets.UTF_8))
        // The expected value is the lowercase hex MD5 of "abc".
        val expected = MessageDigest.getInstance("MD5").digest("abc".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(expected, digest.digestVal())
    }

    @Test
    fun `a conditional format whose fields are not in the sheet is skipped`() {
        // orders.missing matches no column in the sheet.
        val none = ConditionalFormat(RubyAPI.getConditionalFormatType("greater than"), listOf("100"), "#FF0000", null,
            false, false, false, listOf("orders.missing"), null)
        val vis = RubyAPI.createVisFormatMetadata(false, true, mapOf(), false, null, listOf(), listOf(none), listOf())
        // The sheet must have no conditional formatting, and the data rows must still be written.
        XSSFWorkbook(stream(vis) { XLSXResultSetStreamer(it, true) }.inputStream()).use { workbook ->
            assertEquals(0, workbook.getSheetAt(0).sheetConditionalFormatting.numConditionalFormattings)
            assertEquals(1234.5, workbook.getSheetAt(0).getRow(3).getCell(1).numericCellValue)
        }
    }

    @Test
    fun `JSON rows close a pivoted field before the next unpivoted one`() {
        val note = FieldMetadata("note", "orders.note", FieldCategory.DIMENSION, LookmlFieldType.STRING, FieldAlignment.LEFT,
            "Orders Note", "Note", BooleanApproxStrategy(false), true, CellFormatter.formatterForFieldType(LookmlFieldType.STRING))
        // Both rows share region "east" and note "n1" and differ only in flag, so pivoting on flag
        // gives one output row.
        val source = InMemoryResultSet.fromRawData(listOf(listOf("east", 10.5, "Yes", "n1"), listOf("east", 2.0, "No", "n1")),
            listOf("region", "amount", "flag", "note"), listOf(ColumnType.STRING, ColumnType.DOUBLE, ColumnType.STRING, ColumnType.STRING))
        val pivoted = PivotedResultSet(source, listOf(mapOf("flag" to "Yes"), mapOf("flag" to "No")), listOf("flag"), listOf("amount"),
            listOf("region"), PivotedResultOrdering.ByAggregateField, listOf("note"))
        val out = ByteArrayOutputStream()
        // note is appended as a fourth field so that it follows the pivoted amount column.
        RowOnlyJsonResultSetStreamer(out, true, true).use { it.streamPresentationResult(PresentationResultSet(pivoted, fields + note), false) }
        val row = ObjectMapper().readTree(out.toByteArray())[0]
        assertEquals("n1", row.path("orders.note").asText(), row.toString())
        // Amount becomes an object with one entry per flag value, two in all. The note value read
        // above must still be a top-level field rather than nested inside it.
        assertEquals(2, row["orders.amount"]["orders.flag"].size(), row.toString())
    }
}
