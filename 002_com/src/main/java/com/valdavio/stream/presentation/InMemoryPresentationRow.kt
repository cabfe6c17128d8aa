/*
 * Keeps a fixed list of cells for one row and passes each to the caller's callback in list order.
 */
package com.valdavio.stream.presentation

import com.valdavio.stream.resultset.RowType

public class InMemoryPresentationRow(
  override val rowType: RowType,
  private val cells: List<PresentationCell>
) : PresentationRow {

  override fun eachCell(cellProcessor: (PresentationCell) -> Unit) {
    for (cell in cells) {
      cellProcessor(cell)
    }
  }
}
