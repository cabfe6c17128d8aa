/*
 * Describes one result column; the constructor's columnType is exposed as type, and pivotType
 * defaults to Unpivoted.
 */
package com.valdavio.stream.resultset

/**
 * One column of a [ResultSet]: its label, its value type and, for a pivoted column, the pivot
 * values it stands for.
 */
class ColumnMetadata(
    val label: String,
    columnType: ColumnType,
    val pivotType: ColumnPivotType = ColumnPivotType.Unpivoted
) {
    val type: ColumnType = columnType
}
