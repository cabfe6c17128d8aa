/*
 * Orders Field elements ascending by their dynamic value; any other element fails the cast.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.Field

class FieldDynamicComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Field).dynamic, (b as Field).dynamic)
}
