package com.valdavio.stream.resultset.pivot

/**
 * What ordering we should apply to the pivoted result.
 */
enum class PivotedResultOrdering {
    ByPivotColumn,

    ByAggregateField
}
