/*
 * Breaks ties of the wrapped comparator. Both items must be Pairs whose second is a
 * Materialization, ordered by request minFilterRange, with a null range sorting first.
 */
package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes

internal class MaterializationComparator<T>(private val previous: Comparator<T>) : Comparator<T> {
  override fun compare(a: T, b: T): Int {
    return when (val c1 = previous.compare(a, b)) {
      0 ->
        compareValues(
          ((a as Pair<*, *>).second as LookmlObjectTypes.Materialization).request?.minFilterRange,
          ((b as Pair<*, *>).second as LookmlObjectTypes.Materialization).request?.minFilterRange
        )
      else -> c1
    }
  }
}
