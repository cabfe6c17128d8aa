/*
 * Treats location cells as map tile indices at a fixed zoom level; JSON output adds the tile's
 * southwest and northeast corners in degrees.
 */
package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.pow
import kotlin.math.sinh

class TileCoordinatesLocationFormatter(
  private val binLevel: Int,
) : LocationFormatter() {
  /**
   * Truncates toward zero, e.g. 3.7 becomes 3.
   */
  override fun processCoordinates(coords: Pair<Number, Number>): Pair<Int, Int> =
    coords.first.toInt() to coords.second.toInt()

  override fun getJsonFormattedValue(cell: ResultSetCell): String? {
    val (x, y) = extractCoordinates(cell) ?: return null
    val (processedX, processedY) = processCoordinates(x to y)

    // Tile y grows southward, so the southwest corner is (x, y+1) and the northeast corner is
    // (x+1, y).
    val (swCornerLatitude, swCornerLongitude) =
      geoCoordsForTileCoords(processedX.toDouble(), processedY + 1.0)
    val (neCornerLatitude, neCornerLongitude) =
      geoCoordsForTileCoords(processedX + 1.0, processedY.toDouble())
    return """
            {
                "tile_x":$processedX,
                "tile_y":$processedY,
                "latitude_sw":$swCornerLatitude,
                "longitude_sw":$swCornerLongitude,
                "latitude_ne":$neCornerLatitude,
                "longitude_ne":$neCornerLongitude,
                "bin_level":$binLevel
            }
        """
      .trimIndent()
  }

  /**
   * Slippy-map tile-to-degrees conversion with n = 2^binLevel tiles per side; e.g. binLevel 1,
   * x=1, y=1 gives latitude 0 and longitude 0.
   */
  private fun geoCoordsForTileCoords(x: Double, y: Double): Pair<Double, Double> {
    // TODO: Move this out to common code
    val n = 2.0.pow(binLevel)
    val lon = x / n * 360.0 - 180.0
    val rawLat = PI * (1 - 2 * y / n)
    val lat =
      (atan(sinh(rawLat)) / PI) * 180.0

    return lat to lon
  }
}
