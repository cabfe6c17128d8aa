/*
 * Turns a gradient description into colour-scale stops, each pairing a colour with a threshold.
 * Colours are cut to three and optionally reversed, null thresholds take the Constraint defaults,
 * and formula-type midpoints get a formula built from the given column addresses.
 */
package com.valdavio.stream.format.vis

data class Gradient(val steps: Int,
                    val colors: List<String>,
                    val min: Constraint?,
                    val mid: Constraint?,
                    val max: Constraint?,
                    val reversed: Boolean) {
    companion object {
        const val MAX_STOPS = 3
    }

    fun generateStops(columnAddresses: String): List<Stop> {
        val limitedColors =
            if (colors.size != MAX_STOPS) {
                // Picks first, middle and last: five colours give indices 0, 2 and 4, and two
                // colours give 0, 1 and 1; an empty list makes first() throw.
                listOf(colors.first(), colors[colors.size / 2], colors.last())
            } else {
                colors
            }
        val (minColor, midColor, maxColor) = (if (reversed) limitedColors.asReversed() else limitedColors)


        val minConstraint = min ?: Constraint.DEFAULT_MIN
        val midConstraint = mid ?: Constraint.DEFAULT_MID
        val maxConstraint = max ?: Constraint.DEFAULT_MAX

        // A two-step scale drops the midpoint, so no formula is set.
        if (steps == 2) {
            return listOf(Stop(minColor, minConstraint), Stop(maxColor, maxConstraint))
        }
        when {
            // Other midpoint kinds keep their numeric value and get no formula.
            midConstraint.type == ConstraintType.MEDIAN -> {
                midConstraint.formula = "MEDIAN($columnAddresses)"
            }
            midConstraint.type == ConstraintType.AVERAGE -> {
                midConstraint.formula = "AVERAGE($columnAddresses)"
            }
            midConstraint.type == ConstraintType.MID -> {
                midConstraint.formula = "(MIN($columnAddresses)+MAX($columnAddresses))/2"
            }
        }
        return listOf(Stop(minColor, minConstraint), Stop(midColor, midConstraint), Stop(maxColor, maxConstraint))
    }
}
