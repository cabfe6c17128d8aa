/*
 * Formats a cell by returning its string value unchanged, null included.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell

object StringFormatter : CellFormatter {
  override fun getNullableFormattedValue(cell: ResultSetCell): String? {
    return cell.string
  }
}
