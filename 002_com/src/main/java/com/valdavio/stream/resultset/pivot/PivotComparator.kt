package com.valdavio.stream.resultset.pivot

/**
 * Implementation of database-style ordering. In particular, we order (null, anything) as (anything < null)
 *
 * @param pivotSortFields the sort definition
 */
class PivotComparator(private val pivotSortFields: List<PivotSortField>) : Comparator<Map<String, Any?>> {
    override fun compare(o1: Map<String, Any?>, o2: Map<String, Any?>): Int {
        for ((field, desc) in pivotSortFields) {
            val field1 = o1[field]
            val field2 = o2[field]

            if (field1 == field2) continue
            // Nulls sort after every non-null value, and desc does not change this.
            if (field1 == null || field2 == null) return if (field1 == null) 1 else -1

            // At this point we know that both strings are not null, because ordering w/null is handled above
            if (field1 !is String || field2 !is String) continue
            // The comparison ignores case, so "abc" and "ABC" tie and the next sort field decides.
            var strCompare = field1.compareTo(field2, ignoreCase = true)
            if (desc) strCompare = -strCompare
            if (strCompare != 0) return strCompare
        }

        return 0
    }
}
