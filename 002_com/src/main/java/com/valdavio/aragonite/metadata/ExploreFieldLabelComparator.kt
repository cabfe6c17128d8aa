/*
 * Orders ExploreFieldMetadata items by their label using compareValues; elements of any other type
 * fail the cast.
 */
package com.valdavio.aragonite.metadata

class ExploreFieldLabelComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        val comparableO1 = (o1 as ExploreMetadataSerializer.ExploreFieldMetadata).label
        val comparableO2 = (o2 as ExploreMetadataSerializer.ExploreFieldMetadata).label
        return compareValues(comparableO1, comparableO2)
    }
}
