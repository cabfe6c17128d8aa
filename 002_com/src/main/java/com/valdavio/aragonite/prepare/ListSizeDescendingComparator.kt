/*
 * Sorts list values by size, largest first, by comparing b's size to a's.
 */
package com.valdavio.aragonite.prepare

class ListSizeDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as List<*>).size,
        (a as List<*>).size
    )
}
