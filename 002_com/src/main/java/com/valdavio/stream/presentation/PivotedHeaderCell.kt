package com.valdavio.stream.presentation

/**
 * A header cell plus the number of columns it spans. It is visible only within this file.
 */
private data class PivotedHeaderCell(
  val presentationCell: PresentationCell,
  val columnSpan: Int
)
