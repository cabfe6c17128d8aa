package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.vis.ConditionalFormat
import com.valdavio.stream.resultset.RowType

public class PresentationHeader(
  public val cells: List<PresentationCell>,
  public val conditionalFormats: List<ConditionalFormat> = emptyList()
) : PresentationRow {
  /**
   * Always HEADER. conditionalFormats are only carried here and are never passed to the cell
   * processor.
   */
  override val rowType: RowType = RowType.HEADER

  override fun eachCell(cellProcessor: (PresentationCell) -> Unit) {
    for (cell in cells) {
      cellProcessor(cell)
    }
  }
}

/**
 * Generates a set of pivot headers from a [PresentationHeader], one per pivot field label.
 *
 * Unpivoted column headers are empty strings in all but the last element, which holds the
 * pivot field label.
 * Pivoted column headers repeat each pivot cell once for every column it spans.
 *
 * Returns an empty list when no column is pivoted.
 */
fun generatePivotHeaders(header: PresentationHeader): List<PresentationHeader> {
    val columnInfo = header.cells.map { it.pivotType }
    val baseColumnCount = columnInfo.filterIsInstance<PresentationPivotType.Unpivoted>().size

    val pivotColumns: List<Map<String?, PresentationCell>> = columnInfo
        .filterIsInstance<PresentationPivotType.Pivoted>()
        .map { pivotInfo ->
            pivotInfo.pivotCells.associateBy { it.fieldLabel }
        }

    if (pivotColumns.isEmpty()) {
        return emptyList()
    }

    // Flattening keeps the column order, which the later grouping and merging rely on.
    val allPivotColumns = pivotColumns.flatMap { pivotColumn -> pivotColumn.entries.map { entry -> entry.key to entry.value } }

    // Labels keep the order they first appear in, and each label's cells stay in column order, so
    // each entry becomes one header row.
    val aggregationColumnsMappedByName = allPivotColumns.groupBy({ it.first }, { it.second })

    return aggregationColumnsMappedByName.map { (name, cells) ->
        val header = cells.consolidateRepetitions {
            PivotedHeaderCell(it.first, it.second)
        }
        createPivotHeader(name, baseColumnCount, header)
    }
}

private fun createPivotHeader(label: String?, labelWidth: Int, aggregationCells: List<PivotedHeaderCell>): PresentationHeader {
    val headerCells = mutableListOf<PresentationCell>()
    repeat(labelWidth - 1) {
        headerCells.add(createCellForLabel(""))
    }
    headerCells.add(createCellForLabel(label))
    aggregationCells.forEach { cell ->
        repeat(cell.columnSpan) {
            headerCells.add(cell.presentationCell)
        }
    }
    return PresentationHeader(headerCells)
}

private fun createCellForLabel(
    label: String?,
): PresentationCell = InMemoryPresentationCell(
    value = label,
    fieldName = "",
    fieldLabel = label ?: "",
    formattedFieldName = label ?: "",
    lookmlFieldType = LookmlFieldType.STRING,
    pivotType = PresentationPivotType.Unpivoted,
    fieldCategory = FieldCategory.DIMENSION,
    fieldAlignment = FieldAlignment.LEFT,
    isApproximate = false,
    valueFormat = null,
    usesLiquid = false,
)

/**
 * Input: ["A", "A", "C", "C", "C", "A"]
 * Output: [Pair("A", 2), Pair("C", 3), Pair("A", 1)]
 */
private fun <T> List<T>.consolidateRepetitions(): List<Pair<T, Int>> {
    if (isEmpty()) return emptyList()
    val result = mutableListOf<Pair<T, Int>>()
    var idx = 0
    while (idx < size) {
        val firstValue = get(idx)
        // The first element always matches itself, so count is at least 1 and the loop always
        // advances.
        val count = subList(idx, size).takeWhile { it == firstValue }.size
        result.add(firstValue to count)
        idx += count
    }
    return result
}

private fun <T, R> List<T>.consolidateRepetitions(transform: (Pair<T, Int>) -> R) =
    consolidateRepetitions().map(transform)
