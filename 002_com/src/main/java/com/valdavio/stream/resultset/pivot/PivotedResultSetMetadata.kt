/*
 * Builds the column list of a pivoted result set from the source result set's metadata, once, at
 * construction. Group columns come first, then one column per pivot value and aggregate field in
 * the order set by the ordering, then extra columns. Aggregate columns are found by position from
 * firstAggregateIndex and must match the expected names.
 */
package com.valdavio.stream.resultset.pivot

import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ColumnPivotType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetMetadata

class PivotedResultSetMetadata(
		private val sourceResultSet: ResultSet,
		private val groupColumnNames: List<String>,
		private val aggregateColumnNames: List<String>,
		private val extraColumnNames: List<String>,
		private val firstAggregateIndex: Int,
		private val pivotColumns: List<Map<String, Any?>>,
		private val ordering: PivotedResultOrdering
) : ResultSetMetadata {
	
	/**
	 * Example: groups [g], aggregates [a, b] and pivot maps p1, p2 give g, a@p1, b@p1, a@p2, b@p2
	 * under ByPivotColumn, and g, a@p1, a@p2, b@p1, b@p2 under ByAggregateField.
	 */
	override val columns: List<ColumnMetadata> = mutableListOf<ColumnMetadata>().also {
		for (groupField in groupColumnNames) {
			// A missing group column aborts construction instead of being skipped.
			val sourceColumn = sourceResultSet.metadata.columns.firstOrNull { it.label == groupField }
							?: throw ColumnMismatchException("Error pivoting data. Expected grouping column named '$groupField'")
			
			it += ColumnMetadata(
					sourceColumn.label,
					sourceColumn.type
			)
		}
		
		// The ordering decides which of pivot column and aggregate field is the outer loop
		when (ordering) {
			PivotedResultOrdering.ByPivotColumn -> {
				for (pivotColumn in pivotColumns) {
					for ((i, aggregateField) in aggregateColumnNames.withIndex()) {
						it += createAggregateColumn(i, aggregateField, pivotColumn, firstAggregateIndex)
					}
				}
			}
			
			PivotedResultOrdering.ByAggregateField -> {
				for ((i, aggregateField) in aggregateColumnNames.withIndex()) {
					for (pivotColumn in pivotColumns) {
						it += createAggregateColumn(i, aggregateField, pivotColumn, firstAggregateIndex)
					}
				}
			}
			else -> {
			}
		}
		
		val extraColumns = sourceResultSet.metadata.columns.filter {
			it.label in extraColumnNames
		}.associateBy { it.label }
		
		// Output follows extraColumnNames order, and names absent from the source are dropped
		// silently.
		extraColumnNames.forEach { columnName ->
			val extraColumn = extraColumns[columnName]
			if (extraColumn != null) {
				it += ColumnMetadata(
						extraColumn.label,
						extraColumn.type
				)
			}
		}
	}
	
	private fun createAggregateColumn(aggregateIndex: Int, aggregateField: String, pivotColumn: Map<String, Any?>, firstAggregateIndex: Int): ColumnMetadata {
		// Aggregate i is expected at source position firstAggregateIndex + i, so the source's
		// aggregates must be contiguous and in aggregateColumnNames order.
		val sourceIdx = firstAggregateIndex + aggregateIndex
		val sourceColumn = sourceResultSet.metadata.columns[sourceIdx]
		
		if (aggregateField != sourceColumn.label) {
			throw ColumnMismatchException("Error pivoting data. Expected aggregate column named '$aggregateField', found '${sourceColumn.label}'")
		}
		
		// Every key of the pivot map must name a source column; on duplicate labels the first
		// match wins.
		val columnMetadataByColumn = pivotColumn.entries.map { (columnName, _) ->
			val errorMsg = "Error pivoting data. Expected aggregate column named '$aggregateField', found '${sourceColumn.label}'"
			val metadata = sourceResultSet.metadata.columns.firstOrNull { it.label == columnName }
					?: throw ColumnMismatchException(errorMsg)
			
			columnName to metadata
		}.toMap()
		
		return ColumnMetadata(
				aggregateField,
				sourceColumn.type,
				ColumnPivotType.Pivoted(
						pivotColumn,
						columnMetadataByColumn
				)
		)
	}
	
}
