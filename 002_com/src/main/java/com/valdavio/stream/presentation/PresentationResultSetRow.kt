/*
 * Adapts a result-set row for display by binding its presentation cells to the row's source cells.
 * Callers must assign sourceRow before calling eachCell. Assigning it also drops the cached liquid
 * row. eachCell walks the cells in order and sets each row-number cell to a 1-based index. It
 * binds each result-set cell to its source cell and prepares liquid formatters from one LiquidRow,
 * built once and shared by every cell of the row. Only cells that are visible and not in the
 * hidden fields reach the callback.
 */
package com.valdavio.stream.presentation

import com.valdavio.stream.format.liquid.EmptyLiquidRow
import com.valdavio.stream.format.liquid.LiquidCell
import com.valdavio.stream.format.liquid.LiquidFormatter
import com.valdavio.stream.format.liquid.LiquidRow
import com.valdavio.stream.format.vis.RowNumberPresentationCell
import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.RowType

class PresentationResultSetRow constructor(private val presentationCells: List<PresentationCell>, private val visFormatMetadata: VisFormatMetadata, var rowIndex: Long) : PresentationRow {

    /**
     * Stays null until sourceRow is first assigned, so reading sourceRow before then throws.
     */
    private var sourceRowValue: ResultSetRow? = null
    var sourceRow: ResultSetRow
        get() = sourceRowValue ?: throw NullPointerException("'sourceRow' must not be null")
        set(value) {
            sourceRowValue = value
            // Forces the next liquid-formatted cell to rebuild the liquid row from the new source
            // row instead of reusing the previous row's values.
            liquidRow = EmptyLiquidRow()
        }

    override val rowType: RowType
        get() = sourceRow.rowType

    override fun eachCell(cellProcessor: (PresentationCell) -> Unit) {
        for ((index, presentationCell) in presentationCells.withIndex()) {

            when (presentationCell) {

                is RowNumberPresentationCell -> {
                    // Total rows get an empty string instead of a number.
                    if (rowType == RowType.TOTAL) {
                        presentationCell.value = ""
                    } else {
                        // rowIndex counts from zero, so rowIndex 0 is shown as 1.
                        presentationCell.value = rowIndex + 1
                    }
                }
                is PresentationResultSetCell -> {

                    // should we offset the source field since a row number has been inserted?
                    val rowNumberColumnCount = if (visFormatMetadata.showRowNumbers) 1 else 0

                    // When row numbers are shown, presentation index 3 reads source column 2. A
                    // missing source cell throws with the field's label.
                    val sourceCell = sourceRow[index - rowNumberColumnCount] ?: throw MissingColumnException(presentationCell.fieldLabel)
                    presentationCell.sourceCell = sourceCell
                    if (presentationCell.fieldMetadata.formatter is LiquidFormatter) {
                        setLiquidRuntimeContext(presentationCell, presentationCell.fieldMetadata.formatter)
                    }
                }
            }

            // Binding and formatter setup above run for hidden cells too; only the callback is
            // skipped.
            if (presentationCell.fieldName !in visFormatMetadata.hiddenFields && presentationCell.visible) {
                cellProcessor(presentationCell)
            }
        }
    }

    override fun eachCellIndexed(cellProcessor: (Int, PresentationCell) -> Unit) {
        // Uses the interface default, whose index counts only cells passed to the callback.
        super.eachCellIndexed(cellProcessor)
    }

    private var liquidRow: LiquidRow = EmptyLiquidRow()
    private fun setLiquidRuntimeContext(presentationCell: PresentationResultSetCell, formatter: LiquidFormatter) {
        // The liquid row is built on the first liquid-formatted cell and then reused for the rest
        // of the row.
        if (liquidRow.isEmpty()) {
            liquidRow = createLiquidRow()
        }

        // The formatter receives the cell's raw object, the shared row, the pivot key, and whether
        // this is a total row.
        formatter.setRuntimeContext(presentationCell.sourceCell.`object`, liquidRow, generatePivotKey(presentationCell), sourceRow.rowType == RowType.TOTAL)
    }

    private fun createLiquidRow(): LiquidRow {
        val nodeMapBuilder = LiquidRow.builder()
        // The index counts only result-set cells, so the nth result-set cell reads source column n
        // with no row-number offset.
        presentationCells
            .filterIsInstance<PresentationResultSetCell>()
            .withIndex()
            .forEach { (index, presentationCell) ->
                val sourceCell = sourceRow[index] ?: throw MissingColumnException(presentationCell.fieldLabel)
                // Every result-set cell is bound here, including cells eachCell has not reached
                // yet.
                presentationCell.sourceCell = sourceCell
                val pivotKey = generatePivotKey(presentationCell)
                val nodeCell = LiquidCell(presentationCell)

                // Unpivoted cells are keyed by field name. Pivoted cells are grouped under their
                // pivot key, together with their pivot cells.
                if (pivotKey == null) {
                    nodeMapBuilder.addBaseNode(presentationCell.fieldName, nodeCell)
                } else {
                    val pivotValues = listOf(presentationCell.fieldName to nodeCell) + (presentationCell.pivotType as PresentationPivotType.Pivoted).pivotCells.map { it.fieldName to LiquidCell(it) }
                    nodeMapBuilder.addPivotedNode(pivotKey, pivotValues)
                }
            }
        return nodeMapBuilder.build()
    }

    private fun generatePivotKey(presentationCell: PresentationCell): String? {
        return when (val pivotType = presentationCell.pivotType) {
            is PresentationPivotType.Unpivoted -> null
            is PresentationPivotType.Pivoted -> {
                // For example, pivot cells with unformatted values A and B give the key
                // "A|FIELD|B".
                pivotType.pivotCells.map { it.unformattedValue }.joinToString("|FIELD|")
            }
        }
    }
}
