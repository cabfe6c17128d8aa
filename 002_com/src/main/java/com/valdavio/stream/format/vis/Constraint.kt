/*
 * A colour-scale threshold: its kind and optional numeric value.
 */
package com.valdavio.stream.format.vis

data class Constraint(val type: ConstraintType, val value: Double?) {
    /**
     * Set by Gradient.generateStops; it sits outside the constructor, so equals, hashCode and copy
     * ignore it.
     */
    var formula: String? = null

    companion object {
        val DEFAULT_MIN = Constraint(ConstraintType.MIN, null)
        val DEFAULT_MID = Constraint(ConstraintType.MID, null)
        val DEFAULT_MAX = Constraint(ConstraintType.MAX, null)
    }
}
