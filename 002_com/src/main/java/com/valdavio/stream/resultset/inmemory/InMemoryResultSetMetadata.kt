/*
 * Builds column metadata by pairing labels with types by position, with every pivot type
 * defaulting to Unpivoted.
 */
package com.valdavio.stream.resultset.inmemory

import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnPivotType
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSetMetadata

class InMemoryResultSetMetadata(
    columnLabels: List<String>,
    columnTypes: List<ColumnType>,
    pivotTypes: List<ColumnPivotType> = columnLabels.map { ColumnPivotType.Unpivoted }
) : ResultSetMetadata {
    // zip stops at the shorter list, so three labels and two types give two columns; pivotTypes
    // needs at least that many entries.
    override val columns: List<ColumnMetadata> = columnLabels
        .zip(columnTypes)
        .mapIndexed { idx, (label, columnType) ->
            ColumnMetadata(
                label = label,
                columnType = columnType,
                pivotType = pivotTypes[idx]
            )
        }
}
