package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.lookml_common.LookmlObjectTypes

/** A named query whose explore name is namespaced with [PREFIX]. */
data class LookmlQuery(
    val declaredName: String,
    val label: LocalizableString,
    val filters: Map<String, String>,
    val dimensions: List<String>,
    val measures: List<String>,
    val pivots: List<String>
) {
    /** Pseudo-namespaced name for the explore itself. */
    val name = PREFIX + declaredName

    /** The single dimension/measure pair, when the query has exactly one of each and no pivots. */
    fun turtle(): LookmlObjectTypes.DimensionalizedMeasure? {
        // Exactly one dimension, exactly one measure and no pivots; any other shape yields null.
        val isATurtle = (dimensions.size == 1 && measures.size == 1 && pivots.isEmpty())
        return if (isATurtle)
            LookmlObjectTypes.DimensionalizedMeasure(dimensions.first(), measures.first(), null, null, null, mapOf())
        else
            null
    }
    companion object {
        /**
         * Prepended to declaredName to form name, so a query declared as "orders" is named
         * "turtle::orders".
         */
        const val PREFIX = "turtle::"
    }
}
