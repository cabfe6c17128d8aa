package com.valdavio.stream.adapter

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.stream.format.CellFormatter
import com.valdavio.stream.format.ListFormatter
import com.valdavio.stream.format.LookmlFormatMetadata
import com.valdavio.stream.format.StringFormatter
import com.valdavio.stream.format.liquid.LiquidFormatterFactory
import com.valdavio.stream.format.liquid.LiquidMetadata
import com.valdavio.stream.format.value.ValueFormatMetadata
import com.valdavio.stream.format.vis.ConditionalFormat
import com.valdavio.stream.format.vis.ConditionalFormatType
import com.valdavio.stream.format.vis.ConstraintType
import com.valdavio.stream.format.vis.LimitDisplayedRows
import com.valdavio.stream.format.vis.VisFormatMetadata
import com.valdavio.stream.presentation.BooleanApproxStrategy
import com.valdavio.stream.presentation.FieldAlignment
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.FieldMetadata
import com.valdavio.stream.presentation.PresentationResult
import com.valdavio.stream.presentation.PresentationResultSet
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetBuilder
import com.valdavio.stream.resultset.ResultSetBuilderException
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.inmemory.InMemoryResultSet
import com.valdavio.stream.resultset.pivot.PivotComparator
import com.valdavio.stream.resultset.pivot.PivotSortField
import com.valdavio.stream.resultset.pivot.PivotedResultOrdering
import com.valdavio.stream.resultset.subtotal.SubtotalingStrategy

object RubyAPI {
    /**
     * Builds an in-memory result set from cached rows given as maps, taking each row's values
     * in map order and the column types from the given SQL types.
     */
    @JvmStatic
    fun fromCachedRubyData(resultsAsMaps: List<Map<String, Any?>>,
                           columnLabels: List<String>,
                           sqlTypes: List<Int>): InMemoryResultSet {
        // Types are matched to columns by position, so sqlTypes must be in the same order as
        // columnLabels.
        val columnTypes = sqlTypes.map { ColumnType.fromSqlType(it) }
        // Values are taken in each map's own iteration order and are never matched to columnLabels
        // by key. Every map must therefore iterate its entries in columnLabels order.
        val rawData = resultsAsMaps.map { row: Map<String, Any?> -> row.values.toList() }

        return InMemoryResultSet.fromRawData(rawData, columnLabels, columnTypes)
    }

    @JvmStatic
    fun buildResultSet(baseResultSet: java.sql.ResultSet, visibleColumns: List<String>,
                       preferredPivotOrdering: PivotedResultOrdering,
                       // Subtotaling API
                       groupColumnNames: List<String>?,
                       aggregateColumnNames: List<String>?,
                       pivotedColumnNames: List<String>?,
                       subtotalColumnNames: List<String>?,
                       subtotalColumn: String?,
                       dividerFieldPrefix: String?,
                       // Pivoting API
                       pivotColumnsAndTotals: ResultSet?,
                       // Totaling API
                       shouldTotal: Boolean?,
                       pivotSortFields: List<PivotSortField>?
    ): ResultSet {
        // Duplicate visible column names collapse into one entry here.
        val builder = ResultSetBuilder(baseResultSet, visibleColumns.toSet())

        when(subtotalColumnNames) {
            // If no subtotaling columns were specified, then do not configure any subtotaling.
            // A subtotal column or a divider field prefix without subtotal column names is disallowed.
            null -> if (subtotalColumn != null || dividerFieldPrefix != null) {
                // this is a nonsensical result set specification, don't allow it
                throw ResultSetBuilderException("Can not build a subtotaled result set since no subtotal column names were specified")
            }
            else -> {
                // there were subtotaling columns specified. Basic sanity check.
                if (subtotalColumn != null && dividerFieldPrefix != null) {
                    throw ResultSetBuilderException("Cannot unambiguously identify a subtotaling strategy when " +
                            "dividerFieldPrefix and subtotalColumn are both non-null")
                } else if (groupColumnNames == null) {
                    throw ResultSetBuilderException("Cannot subtotal a result set with no grouping fields")
                }

                // infer the subtotaling strategy from the arguments specified. Order matters.
                val subtotalStrategy = when {
                    // Three group columns give a second argument of 2, the last group index.
                    subtotalColumn != null -> SubtotalingStrategy.Column(subtotalColumn, groupColumnNames.size - 1)
                    dividerFieldPrefix != null -> {
                        // Pivot names come before group names. With two pivot and three group
                        // columns this list holds five names, and the pivot count passed is 2.
                        val valueDimensionColumnNames = pivotedColumnNames.orEmpty() + groupColumnNames
                        SubtotalingStrategy.DividerField(dividerFieldPrefix,
                                valueDimensionColumnNames,
                                subtotalColumnNames,
                                pivotedColumnNames?.size ?: 0)
                    }
                    else -> SubtotalingStrategy.Buffered(subtotalColumnNames, groupColumnNames)
                }
                builder.subtotaled(subtotalStrategy)
            }
        }

        // Pivoting and totaling both draw on the extracted data, so each needs
        // pivotColumnsAndTotals and aggregateColumnNames. The else branches reject either request
        // without them.
        if (pivotColumnsAndTotals != null && aggregateColumnNames != null) {
            val (pivotColumns, totalData) = extractPivotsAndTotals(pivotColumnsAndTotals,
                    aggregateColumnNames, pivotSortFields, preferredPivotOrdering)

            // An empty pivotedColumnNames means no pivoting, so groupColumnNames is not required
            // then.
            if (pivotedColumnNames != null && pivotedColumnNames.isNotEmpty()) {
                if (groupColumnNames == null) {
                    throw ResultSetBuilderException("Can't build pivoted result set unless groupColumnNames is non-null.")
                }

                builder.pivoted(pivotColumns, aggregateColumnNames, groupColumnNames,
                        pivotedColumnNames, preferredPivotOrdering)
            }

            // A null shouldTotal is treated the same as false.
            if (shouldTotal == true) {
                builder.totaled(totalData)
            }
        } else if (pivotedColumnNames != null && pivotedColumnNames.isNotEmpty()) {
            throw ResultSetBuilderException("Can't build pivoted result set unless aggregateColumnNames and pivotColumnsAndTotals are non-null.")
        } else if (shouldTotal == true) {
            throw ResultSetBuilderException("Can't build totaled result set unless totals data and aggregate fields is non-null.")
        }

        return builder.build()
    }

    /**
     * Splits each row's cells by label. Aggregate cells become totals and all other cells describe
     * the pivot.
     */
    private fun extractPivotsAndTotals(resultSet: ResultSet,
                                       aggregateColumnNames:List<String>,
                                       pivotSortFields: List<PivotSortField>?,
                                       ordering: PivotedResultOrdering
    ): Pair<List<Map<String, Any?>>, List<Map<String, Any?>>> {
        // convert the result set into something the builder can handle: flat lists with flat representations
        val pivotList = arrayListOf<Pair<Map<String, Any?>, List<Map<String, Any?>>>>()
        // pivotList gets exactly one map per row, even if that map is empty, with that row's totals.
        resultSet.eachRow { row: ResultSetRow ->
            val pivotMap = mutableMapOf<String, Any?>()
            val totalList = arrayListOf<Map<String, Any?>>()
            row.eachCell { cell->
                val totalMap = mutableMapOf<String, Any?>()
                if (aggregateColumnNames.contains(cell.columnMetadata.label)) {
                    totalMap[cell.columnMetadata.label] = cell.`object`
                    totalList.add(totalMap)
                    // Skips the pivot map, so an aggregate column never appears among the pivot
                    // values.
                    return@eachCell
                }
                pivotMap[cell.columnMetadata.label] = cell.`object`
            }

            pivotList.add(pivotMap to totalList)
        }

        if (pivotSortFields != null) {
            // Each row's totals move with its pivot.
            pivotList.sortWith(compareBy(PivotComparator(pivotSortFields)) { it.first })
        }
        // Totals follow the pivoted columns: pivot by pivot, or aggregate by aggregate.
        val totalList = when (ordering) {
            PivotedResultOrdering.ByPivotColumn -> pivotList.flatMap { it.second }
            PivotedResultOrdering.ByAggregateField ->
                pivotList.firstOrNull()?.second.orEmpty().indices.flatMap { i -> pivotList.map { it.second[i] } }
        }
        return Pair(pivotList.map { it.first }, totalList)
    }

    // Every column is presented as a left-aligned string dimension named and labelled after the column label.
    @JvmStatic
    fun presentationResultFromResultSet(resultSet: ResultSet): PresentationResult {
        val fieldMetadatas = resultSet.metadata.columns.map { columnMetadata ->
            FieldMetadata(columnMetadata.label, columnMetadata.label, FieldCategory.DIMENSION,
                    columnMetadata.type.toLookmlFieldType(), FieldAlignment.LEFT, columnMetadata.label, columnMetadata.label,
                    BooleanApproxStrategy(false), true, StringFormatter)
        }

        return PresentationResultSet(resultSet, fieldMetadatas)
    }

    @JvmStatic
    fun fromResultSet(resultSet: ResultSet): InMemoryResultSet {
        // Rows are gathered in a growable list first because the row count is only known after
        // iterating.
        val listData = mutableListOf<Array<Any?>>()
        val columns = resultSet.metadata.columns.size
        var rows = 0
        resultSet.eachRow { resultSetRow: ResultSetRow ->
            val array: Array<Any?> = arrayOfNulls<Any>(columns)
            resultSetRow.eachCellIndexed { i: Int, cell ->
                array[i] = cell.`object`
            }
            listData.add(array)
            rows++
        }
        // The result array has exactly as many entries as rows visited, keeping the source
        // metadata.
        return InMemoryResultSet(Array(rows) { i: Int -> listData[i] },
                resultSet.metadata)
    }

    @JvmStatic
    fun fromListedType(lookmlFormatMetadata: LookmlFormatMetadata, valueFormatMetadata: ValueFormatMetadata?,
                       liquidMetadata: LiquidMetadata?): CellFormatter {
        // Each element is formatted with the field's own formatter, and render errors are not
        // swallowed.
        return ListFormatter(fromType(lookmlFormatMetadata, valueFormatMetadata, liquidMetadata))
    }

    @JvmStatic
    fun fromType(lookmlFormatMetadata: LookmlFormatMetadata,
                 valueFormatMetadata: ValueFormatMetadata?,
                 liquidMetadata: LiquidMetadata?,
                 swallowRenderErrors: Boolean = false): CellFormatter {
        // swallowRenderErrors only reaches the liquid wrapper. The plain field formatter does not
        // receive it.
        val cellFormatter = if (liquidMetadata != null) {
            // Here we are calling into the fromType variant where liquidMetadata is called with null. It's possible
            // that this method is called into with a non-null liquidMetadata. This method only returns a CellFormatter
            // for this view field's value format. After calling out to this method, it's the responsibility of this code
            // path to wrap the field formatter in its own liquid-specific formatter.
            // This sentinel argument is necessary to make sure that we don't end up with an infinite loop of fromType
            // calls into itself. It also enables the cell formatter returned by this method to be composed to
            // an arbitrary depth.
            val baseFormatter = fromType(lookmlFormatMetadata, valueFormatMetadata, null)
            LiquidFormatterFactory.create(
                    liquidMetadata,
                    baseFormatter,
                    lookmlFormatMetadata.type,
                    swallowRenderErrors)
        } else {
            // The bin level is passed so binned fields are formatted by their bin.
            CellFormatter.formatterForFieldType(
                    lookmlFormatMetadata.type,
                    valueFormatMetadata,
                    lookmlFormatMetadata.binLevel
            )
        }
        return cellFormatter
    }

    @JvmStatic
    fun createVisFormatMetadata(showRowNumbers: Boolean,
                                showViewNames: Boolean,
                                seriesLabels: Map<String, String>,
                                hideTotals: Boolean,
                                limitDisplayedRows: LimitDisplayedRows?,
                                hiddenFields: List<String>,
                                conditionalFormats: List<ConditionalFormat>,
                                hiddenPointsIfNo: List<String>): VisFormatMetadata {
        // Arguments are passed through unchanged in the same order.
        return VisFormatMetadata(showRowNumbers, showViewNames, seriesLabels, hideTotals, limitDisplayedRows,
                hiddenFields, conditionalFormats, hiddenPointsIfNo)
    }

    @JvmStatic
    fun getConditionalFormatType(str: String): ConditionalFormatType {
        return ConditionalFormatType.fromString(str)
    }

    @JvmStatic
    fun getConstraintType(str: String): ConstraintType {
        return ConstraintType.fromString(str)
    }

    @JvmStatic
    fun getDefaultInternalParams(): QueryInternalParameters {
        return Aragonite.defaultInternalParameters
    }
}
