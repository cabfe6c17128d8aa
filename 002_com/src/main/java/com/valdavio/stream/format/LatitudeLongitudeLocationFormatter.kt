package com.valdavio.stream.format

/**
 * Formats values representing "latitude/longitude pairs" without binning.
 */
object LatitudeLongitudeLocationFormatter : LocationFormatter() {
    /**
     * Returns the same pair, so no tile rounding is applied.
     */
    override fun processCoordinates(coords: Pair<Number, Number>): Pair<Number, Number> = coords
}
