/*
 * Orders field names ascending by the ordinal that fieldSql reports for each.
 */
package com.valdavio.algebra

class FieldOrdinalComparator<T>(private val fieldSql: FieldMap) : Comparator<T> {
    override fun compare(a: T, b: T) =
        compareValues(
            fieldSql.fieldOrdinal(a as String),
            fieldSql.fieldOrdinal(b as String),
        )
}
