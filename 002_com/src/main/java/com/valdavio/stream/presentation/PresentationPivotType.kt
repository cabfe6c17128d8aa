package com.valdavio.stream.presentation

/**
 * Represents the pivot status of a column in a result set.
 */
sealed class PresentationPivotType {
    /**
     * A column that is not pivoted.
     */
    object Unpivoted : PresentationPivotType()

    /**
     * A pivoted column, carrying the pivot cells it belongs to.
     */
    data class Pivoted(
        val pivotCells: List<PresentationCell>,
    ) : PresentationPivotType()
}
