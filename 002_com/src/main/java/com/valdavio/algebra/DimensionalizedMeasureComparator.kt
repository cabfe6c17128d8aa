/*
 * Orders field names so fields that are not dimensionalized measures come before those that are.
 */
package com.valdavio.algebra

class DimensionalizedMeasureComparator<T>(private val fieldSql: FieldMap) : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues(
            fieldSql.lookupField(a as String).isDimensionalizedMeasure,
            fieldSql.lookupField(b as String).isDimensionalizedMeasure,
        )
}
