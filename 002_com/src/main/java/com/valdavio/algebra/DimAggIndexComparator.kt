/*
 * Orders pairs so those whose first element is absent from the set come before those whose first
 * element is in it.
 */
package com.valdavio.algebra

class DimAggIndexComparator<T>(private val dimAggIndexes: Set<Any>) : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues(
            dimAggIndexes.contains((a as Pair<*, *>).first),
            dimAggIndexes.contains((b as Pair<*, *>).first),
        )
}
