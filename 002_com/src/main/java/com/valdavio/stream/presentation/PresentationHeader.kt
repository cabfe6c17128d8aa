package com.valdavio.stream.presentation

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
