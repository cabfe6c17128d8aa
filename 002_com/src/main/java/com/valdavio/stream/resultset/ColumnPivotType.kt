/*
 * A sealed pair of cases, so a when over a column's pivotType can cover both without an else
 * branch; Unpivoted is one shared object.
 */
package com.valdavio.stream.resultset

/**
 * Whether a column is a plain column or one aggregate column for one set of pivot values.
 */
sealed class ColumnPivotType {
    object Unpivoted : ColumnPivotType()

    /**
     * [pivotColumn] maps each pivot column's label to this column's value for it;
     * [columnMetadataByColumn] holds the source metadata of each of those pivot columns.
     */
    class Pivoted(
        val pivotColumn: Map<String, Any?>,
        val columnMetadataByColumn: Map<String, ColumnMetadata>
    ) : ColumnPivotType()
}
