package com.valdavio.stream.presentation

/**
 * A header cell plus the number of columns it spans. It is used only by the pivot header builder in PresentationHeader.kt.
 */
internal data class PivotedHeaderCell(
  val presentationCell: PresentationCell,
  val columnSpan: Int
)
