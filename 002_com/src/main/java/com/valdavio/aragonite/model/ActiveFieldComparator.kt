/*
 * Orders Pair elements by their ActiveField's baseField.dynamic value in descending order, because
 * b is compared before a.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.prepare.ActiveField

class ActiveFieldComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<Any, ActiveField>).second.baseField.dynamic, (a as Pair<Any, ActiveField>).second.baseField.dynamic)
}
