package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * This class is a simple typed pair "object" that functions as a comparator.
 * Ties left by the previous comparison are ordered by the number of fields to group
 * in the request of the pair's materialization, ascending.
 *
 * @param previous The comparison that is applied first.
 *
 * @param <T> - Input must be a typed set of 2 elements that are pairs.
 */
class ThenByFieldsToGroupComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        val result: Int =
            previous.compare(
                a,
                b
            )

        // The previous comparison decides unless it ties.
        return if (result != 0) {
            result
        } else {
            // Fewer fields to group sort first; a pair whose request or fieldsToGroup is null
            // gives a null count, which sorts before any number.
            compareValues(
                (a as Pair<*, LookmlObjectTypes.Materialization>).second.request?.fieldsToGroup?.size,
                (b as Pair<*, LookmlObjectTypes.Materialization>).second.request?.fieldsToGroup?.size,
            )
        }
    }
}
