/*
 * Parses a cell's "x,y" text into two doubles, passes them through the subclass's
 * processCoordinates and renders "[x,y]"; JSON output reuses that text unless a subclass overrides
 * it.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell

sealed class LocationFormatter : CellFormatter {
  override fun getNullableFormattedValue(cell: ResultSetCell): String? {
    val (x, y) = extractCoordinates(cell) ?: return null
    val (processedX, processedY) = processCoordinates(x to y)
    return "[$processedX,$processedY]"
  }

  override fun getJsonFormattedValue(cell: ResultSetCell): String? =
    // TODO: Get nullable value instead for more accurate JSON.
    getNullableFormattedValue(cell)

  abstract fun processCoordinates(
    coords: Pair<Number, Number>
  ): Pair<Number, Number>

  companion object {
    /** Extracts the actual location coordinates as doubles. */
    fun extractCoordinates(cell: ResultSetCell): Pair<Number, Number>? {
      val cellString = cell.string
      // A null, empty or lone-comma cell means no location, so both outputs become null.
      if (cellString.isNullOrEmpty() || cellString == ",") {
        return null
      }
      val (x, y) = cellString.split(",").let {
        if (it.size == 2) {
          it[0].toDouble() to it[1].toDouble()
        } else {
          throw LocationFormatterException(cellString)
        }
      }
      return x to y
    }
  }
}
