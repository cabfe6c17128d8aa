package com.valdavio.algebra

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * This class is a simple typed pair "object" that functions as a comparator.
 * It orders pairs by their first elements, in descending order.
 *
 * @param <T> - Input must be a typed set of 2 elements that are pairs.
 */
class DescendingFirstComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T
    ): Int {
        // Arguments are swapped for descending order; pairs whose first element is null therefore
        // sort last.
        return compareValues(
            (b as Pair<*, *>).first as Comparable<*>?,
            (a as Pair<*, *>).first as Comparable<*>?
        )
    }
}
