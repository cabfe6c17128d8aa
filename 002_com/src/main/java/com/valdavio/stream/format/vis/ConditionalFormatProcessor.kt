/*
 * Turns conditional format descriptions into Excel conditional formatting rules on an XSSF sheet,
 * then edits the written sheet and styles XML as text. addConditionalFormatting maps each format's
 * fields to whole-column ranges by header position and registers either a comparison rule or a
 * color-scale rule. The ranges end at the maximum row count, which acts as a placeholder. After
 * the workbook is written, extractConditionalFormattingData pulls the formatting fragment from
 * sheet XML and updateMaxRowCount puts the real row count in place of that placeholder.
 * replaceEscapementTypeWithStrikethrough turns the superscript marker used for strikethrough into
 * a strike tag in the styles XML.
 */
package com.valdavio.stream.format.vis

import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.streamer.ConditionalFormattingValuesException
import com.valdavio.stream.utils.ExcelUtils
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.apache.commons.codec.binary.Hex
import org.apache.poi.ss.SpreadsheetVersion
import org.apache.poi.ss.usermodel.Color
import org.apache.poi.ss.usermodel.ConditionalFormattingRule
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.CellReference
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFConditionalFormattingThreshold
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFSheetConditionalFormatting

object ConditionalFormatProcessor {

    /**
     * End row used in every column range; for the 2007 format this is 1048576, and
     * updateMaxRowCount later searches for this exact number.
     */
    private val MAX_ROW_COUNT = SpreadsheetVersion.EXCEL2007.maxRows

    /**
     * A format is skipped when its type is UNSUPPORTED, when a GRADIENT has no gradient, or when
     * no header column matches. A comparison format with the wrong number of values throws, which
     * stops processing of all remaining formats.
     */
    fun addConditionalFormatting(
        sheet: XSSFSheet,
        headerCells: List<PresentationCell>,
        conditionalFormats: List<ConditionalFormat>
    ) {
        val sheetConditionalFormatting = sheet.sheetConditionalFormatting
        conditionalFormats.forEach { conditionalFormat ->
            val columnAddresses = generateColumnAddresses(conditionalFormat.fields, headerCells)
            val rule = when (conditionalFormat.type) {
                ConditionalFormatType.GRADIENT -> {
                    conditionalFormat.gradient?.let { gradient ->
                        createGradientRule(gradient, columnAddresses, sheetConditionalFormatting)
                    }
                }
                ConditionalFormatType.UNSUPPORTED -> null
                else -> createComparisonRule(conditionalFormat, sheetConditionalFormatting)
            } ?: run {
                // return@forEach skips only the current format, not the whole loop.
                return@forEach // If null, continue to next conditionalFormat
            }

            // The rule has already been built by this point, so a bad value count still throws
            // even when no column matches.
            if (columnAddresses.isEmpty()) return@forEach // No matching columns, nothing to format
            // Splits the joined string back into one range per column; "$A$2:$A$1048576
            // $C$2:$C$1048576" gives two ranges that share one rule.
            sheetConditionalFormatting.addConditionalFormatting(
                columnAddresses.split(COLUMN_ADDRESS_SEPARATOR)
                    .map(CellRangeAddress::valueOf)
                    .toTypedArray(),
                rule
            )
        }
    }

    /**
     * With no fields given, every non-index numeric column is selected. Columns follow header
     * order, and a header's zero-based position is taken as its sheet column. Field names that
     * match no header are dropped, and a field listed twice still yields its column once.
     */
    private fun generateColumnAddresses(
        fields: List<String>,
        headerCells: List<PresentationCell>
    ): String {
        val selectedFields = if (fields.isEmpty()) {
            headerCells.filter {
                // skip index fields, keep only numeric fields
                it.fieldCategory != FieldCategory.INDEX && it.lookmlFieldType.baseType == LookmlFieldBaseType.NUMBER
            }.map { it.fieldName }
        } else {
            fields
        }
        val indexes = mutableListOf<Int>()
        headerCells.forEachIndexed { index, cell ->
            if (selectedFields.contains(cell.fieldName)) {
                indexes.add(index)
            }
        }
        // For example, index 2 gives "C" and then "$C$2:$C$1048576".
        return indexes.joinToString(separator = COLUMN_ADDRESS_SEPARATOR) { index ->
            val colAddress = CellReference.convertNumToColString(index)
            "$$colAddress$2:\$$colAddress\$$MAX_ROW_COUNT" // because row 1 is header
        }
    }

    private fun createComparisonRule(
        conditionalFormat: ConditionalFormat,
        sheetConditionalFormatting: XSSFSheetConditionalFormatting
    ): ConditionalFormattingRule {
        // BETWEEN and NOT_BETWEEN need exactly two values and every other type needs exactly one;
        // the strings are passed to POI as formulas.
        val (formula1, formula2) = when (conditionalFormat.type) {
            ConditionalFormatType.BETWEEN, ConditionalFormatType.NOT_BETWEEN -> {
                if (conditionalFormat.values.size != 2) {
                    throw ConditionalFormattingValuesException(2, conditionalFormat.values.size)
                }
                conditionalFormat.values[0] to conditionalFormat.values[1]
            }
            else -> {
                if (conditionalFormat.values.size != 1) {
                    throw ConditionalFormattingValuesException(1, conditionalFormat.values.size)
                }
                conditionalFormat.values[0] to null
            }
        }

        val comparisonOperator = conditionalFormat.type.toPOIComparisonOperator()
        val rule = sheetConditionalFormatting.createConditionalFormattingRule(
            comparisonOperator, formula1, formula2
        )

        // set background color?
        conditionalFormat.backgroundColor?.let { backgroundColor ->
            rule.createPatternFormatting().apply {
                // "#FF0000" becomes the three bytes of an RGB color once '#' is removed;
                // Hex.decodeHex throws on odd length or non-hex characters.
                val colorAsBytes = Hex.decodeHex(backgroundColor.replace("#", ""))
                setFillBackgroundColor(XSSFColor(colorAsBytes, null) as Color)
            }
        }
        // set text color?
        conditionalFormat.fontColor?.let { fontColor ->
            rule.createFontFormatting().apply {
                val colorAsBytes = Hex.decodeHex(fontColor.replace("#", ""))
                setFontColor(XSSFColor(colorAsBytes, null) as Color)
            }
        }
        // set bold, italic, strikethrough
        rule.createFontFormatting().apply {
            // POI's argument order is italic first, then bold.
            setFontStyle(conditionalFormat.italic, conditionalFormat.bold)
            if (conditionalFormat.strikethrough) {
                // The later swap replaces every superscript vertAlign element in the styles text,
                // not only those produced by this rule.
                escapementType = Font.SS_SUPER // this will be manually replaced later with <strike>
            }
        }
        return rule
    }

    private fun createGradientRule(
        gradient: Gradient,
        columnAddresses: String,
        sheetConditionalFormatting: XSSFSheetConditionalFormatting
    ): ConditionalFormattingRule {
        // The number of control points is set to the number of stops before colors and thresholds
        // are created, so both arrays match it.
        val rule = sheetConditionalFormatting.createConditionalFormattingColorScaleRule()
        val colorScale = rule.createColorScaleFormatting()
        val stops = gradient.generateStops(columnAddresses)
        colorScale.numControlPoints = stops.size
        val colorsToThresholds = stops.map { item ->
            val color = colorScale.createColor().apply { setARGBHex(item.hexColor) }
            val threshold = colorScale.createThreshold().apply {
                rangeType = item.constraint.type.toPOIRangeType()
                // A formula takes precedence over a value; with neither present, the threshold
                // carries only its range type.
                item.constraint.formula?.let { formula = it }
                    ?: item.constraint.value?.let { value = it }
            }
            color to threshold
        }
        // Colors and thresholds are set in the same stop order, so entry i of each array forms a
        // pair.
        colorScale.setColors(colorsToThresholds.map(Pair<XSSFColor, XSSFConditionalFormattingThreshold>::first).toTypedArray())
        colorScale.setThresholds(colorsToThresholds.map(Pair<XSSFColor, XSSFConditionalFormattingThreshold>::second).toTypedArray())

        return rule
    }

    // Strikethrough is first written as superscript and swapped for <strike/> in the raw styles XML

    fun replaceEscapementTypeWithStrikethrough(zipInputStream: ZipInputStream): InputStream {
        // Reads the entire styles entry into memory as one string before replacing.
        val stylesData = ExcelUtils.extractData(zipInputStream)
        return stylesData.replace("<vertAlign val=\"superscript\"/>", "<strike/>").byteInputStream()
    }

    /**
     * Returns the text between the last </sheetData> and <pageMargins, which is where
     * conditionalFormatting elements sit in sheet XML.
     */
    fun extractConditionalFormattingData(inStream: InputStream): String {
        val sheetData = ExcelUtils.extractData(inStream)
        val initialRegexp = Regex("""^.*</sheetData>""") // Matches everything up to the closing </sheetData> tag
        val finalRegexp = Regex("""<pageMargins.*$""") // Matches <pageMargins and everything after it
        // Only the last newline-separated line is searched. If a marker is absent, its replacement
        // leaves the text unchanged.
        val conditionalFormatting = sheetData.split("\n").last()
        val strippedOfHeaders = initialRegexp.replaceFirst(conditionalFormatting, "")
        return finalRegexp.replace(strippedOfHeaders, "")
    }

    // Replaces the placeholder max row count in the column addresses with the actual row count
    fun updateMaxRowCount(conditionalFormatting: String, rowCount: Int): String {
        // Every occurrence of the placeholder digits is replaced; with rowCount 50,
        // "$C$2:$C$1048576" becomes "$C$2:$C$50".
        return conditionalFormatting.replace(MAX_ROW_COUNT.toString(), rowCount.toString())
    }

    /**
     * This separator joins ranges in generateColumnAddresses and splits them again in
     * addConditionalFormatting.
     */
    private const val COLUMN_ADDRESS_SEPARATOR = " "
}
