/*
 * Turns a source result set whose rows arrive grouped by the group columns into a wide result set.
 * Consecutive source rows with equal group values collapse into one output row, and each row's
 * aggregate values land in a slot chosen by its pivot key (its values for the pivot columns) and
 * the aggregate's position. The constructor puts the pivot column maps into pivot column order,
 * checks the inputs against each other and against the source columns, builds the key and index
 * lookups, and creates the metadata. eachRow then reads the source once, filling reused buffers
 * through insertionIndex and copying them into one output row through updateOutputRow.
 */
package com.valdavio.stream.resultset.pivot

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.buffered.BufferedResultSetRow
import com.valdavio.stream.resultset.inmemory.InMemoryResultSetCell

class PivotedResultSet(
    private val sourceResultSet: ResultSet,
    unorderedPivotColumns: List<Map<String, Any?>>,
    private val pivotColumnNames: List<String>,
    private val aggregateColumnNames: List<String>,
    private val groupColumnNames: List<String>,
    private val ordering: PivotedResultOrdering = PivotedResultOrdering.ByPivotColumn,
    private val extraColumnNames: List<String> = listOf()
) : ResultSet {

    /**
     * Pivot name to position, used as the sort comparator so each pivot column map yields its keys
     * in pivotColumnNames order; that order is what lets values.toList() match the per-row
     * pivotKey.
     */
    private val pivotColumnSortOrder: Map<String, Int> =
        pivotColumnNames.mapIndexed { idx, s -> s to idx }.toMap()
    private val pivotColumns = generatePivotColumns(unorderedPivotColumns)

    /**
     * Pivot key to pivot column position; two pivot columns with identical values collapse into
     * one entry, and toMap keeps the later position.
     */
    private val pivotKeyIndices: Map<List<Any?>, Int>

    private val aggregateIndices: Map<String, Int>
    private val extraFieldIndices: Map<String, Int>

    /**
     * Position among the source columns of the first column whose label is an aggregate name, or
     * -1 if there is none.
     */
    private val firstAggregateIndex: Int
    override val metadata: ResultSetMetadata

    init {
        // Property initializers and this block run in declaration order, so pivotColumns is
        // already built when it is validated here.
        validateInputData()

        // Each pivot column is keyed by its values, in pivot column order
        pivotKeyIndices = pivotColumns.mapIndexed { idx, pivot ->
            pivot.values.toList() to idx
        }.toMap()

        aggregateIndices = aggregateColumnNames.mapIndexed { index, s -> s to index }.toMap()
        extraFieldIndices = extraColumnNames.mapIndexed { index, s -> s to index }.toMap()

        firstAggregateIndex = sourceResultSet.metadata.columns
            .indexOfFirst { aggregateColumnNames.contains(it.label) }

        // Must follow the firstAggregateIndex assignment, since it rejects the -1 case.
        validateComputedData()
        // Validate upfront that the source result set has all of the columns we expect/require
        validateColumnNames(sourceResultSet.metadata.columnLabels.toSet())

        metadata = PivotedResultSetMetadata(
            sourceResultSet = sourceResultSet,
            groupColumnNames = groupColumnNames,
            aggregateColumnNames = aggregateColumnNames,
            extraColumnNames = extraColumnNames,
            firstAggregateIndex = firstAggregateIndex,
            pivotColumns = pivotColumns,
            ordering = ordering
        )
    }

    /**
     * With no pivot values supplied, one pivot column is made with every pivot name mapped to
     * null, so rows whose pivot columns are all null still get a slot. If pivotColumnNames is also
     * empty, take(1) yields an empty list and validateInputData rejects it.
     */
    private fun generatePivotColumns(unorderedPivotColumns: List<Map<String, Any?>>): List<Map<String, Any?>> =
        if (unorderedPivotColumns.isEmpty()) {
            pivotColumnNames.take(1).map {
                pivotColumnNames.associateWith { null }.toSortedMap { a, b ->
                    compareValues(pivotColumnSortOrder[a], pivotColumnSortOrder[b])
                }
            }
        } else {
            // Keys outside pivotColumnNames are dropped, but missing names are not filled in, so a
            // map lacking a pivot name fails the key check in validateInputData.
            unorderedPivotColumns.map { unsortedPivotColumn ->
                unsortedPivotColumn
                    .filterKeys { pivotColumnNames.contains(it) }
                    .toSortedMap { a, b ->
                        compareValues(pivotColumnSortOrder[a], pivotColumnSortOrder[b])
                    }
            }
        }

    /**
     * Rows of one group must be adjacent in the source; a group interrupted by another group is
     * emitted more than once. The same pivotedOutputRow is refilled for every group, so a
     * processor that keeps the reference sees its values change.
     */
    override fun eachRow(rowProcessor: (ResultSetRow) -> Unit) {
        val pivotedOutputRow = BufferedResultSetRow(this.metadata)

        val currentGroupingData = mutableListOf<Any?>()
        var previousGroupingData = mutableListOf<Any?>()
        // One slot per pivot column and aggregate pair, e.g. 3 pivot columns and 2 aggregates give
        // 6 slots laid out as insertionIndex decides.
        val aggregateValues = arrayOfNulls<Any>(pivotColumns.size * aggregateColumnNames.size)
        val extraColumnValues = arrayOfNulls<Any>(extraColumnNames.size)
        val pivotKey = mutableListOf<Any?>()
        var hasRows = false
        sourceResultSet.eachRow { sourceRow ->
            hasRows = true

            // Built in pivotColumnNames order so it compares equal to the keys of pivotKeyIndices.
            pivotKey.clear()
            pivotColumnNames.forEach { pivotColumnName ->
                pivotKey.add(sourceRow.get(pivotColumnName)?.`object`)
            }

            groupColumnNames.forEach { groupColumnName ->
                currentGroupingData.add(sourceRow.get(groupColumnName)?.`object`)
            }
            if (currentGroupingData != previousGroupingData) {
                // groupColumnNames is never empty after validation, so previousGroupingData is
                // empty only before the first row; this keeps the first group change from emitting
                // a row.
                if (previousGroupingData.size != 0) {
                    updateOutputRow(
                        pivotedOutputRow,
                        previousGroupingData,
                        aggregateValues,
                        extraColumnValues
                    )
                    rowProcessor.invoke(pivotedOutputRow)

                    // Cleared so that a pivot key absent from the next group leaves null rather
                    // than the previous group's value.
                    for (i in aggregateValues.indices) {
                        aggregateValues[i] = null
                    }
                    for (i in extraColumnValues.indices) {
                        extraColumnValues[i] = null
                    }
                }

                // Create a new List so we can detect changes to
                // the group data between rows:
                @Suppress("UnnecessaryVariable")
                previousGroupingData = currentGroupingData.toMutableList()

                // Extra values come only from the first row of each group.
                for (extraColumnName in extraColumnNames) {
                    val insertIndex = extraFieldIndices[extraColumnName]
                    if (insertIndex != null)
                        extraColumnValues[insertIndex] =
                            sourceRow.get(extraColumnName)?.`object`
                }
            }
            // Cleared after the comparison so the next row rebuilds it; previousGroupingData is a
            // separate copy and is unaffected.
            currentGroupingData.clear()

            // A later row in the same group with the same pivot key overwrites the earlier value,
            // and rows whose pivot key matches no pivot column contribute nothing.
            for (aggregateColumnName in aggregateColumnNames) {
                val insertIndex = insertionIndex(pivotKey, aggregateColumnName)
                if (insertIndex != null) {
                    aggregateValues[insertIndex] = sourceRow.get(aggregateColumnName)?.`object`
                }
            }
        }

        // Make sure to yield the last row value
        if (hasRows) {
            // The last group is never followed by a group change, so it is emitted here; hasRows
            // keeps an empty source from producing a row of nulls.
            updateOutputRow(pivotedOutputRow, previousGroupingData, aggregateValues, extraColumnValues)
            rowProcessor.invoke(pivotedOutputRow)
        }
    }

    override fun eachRowIndexed(rowProcessor: (Long, ResultSetRow) -> Unit) {
        super.eachRowIndexed(rowProcessor)
    }

    private fun validateInputData() {
        if (pivotColumns.isEmpty()) {
            throw InvalidPivotInputException("Pivot columns are empty. Cannot pivot without pivot columns.")
        }

        if (aggregateColumnNames.isEmpty()) {
            throw InvalidPivotInputException(
                "Aggregate column names are empty. Cannot pivot without aggregate column names."
            )
        }

        if (groupColumnNames.isEmpty()) {
            throw InvalidPivotInputException("Group column names are empty. Cannot pivot without group column names.")
        }

        // Because each map was filtered and sorted into pivotColumnNames order, equality with this
        // list means the map holds exactly the pivot names.
        val firstPivotColumnKeys = pivotColumnNames.toList()
        for ((idx, pivotColumn) in pivotColumns.withIndex()) {
            val pivotKeys = pivotColumn.keys.toList()
            if (pivotKeys != firstPivotColumnKeys) {
                throw InvalidPivotInputException(
                    """Pivot column at index $idx contains unexpected column names.
                    |Expected '$firstPivotColumnKeys', found '$pivotKeys'""".trimMargin()
                )
            }
        }
    }

    private fun validateComputedData() {
        val aggregates = aggregateColumnNames.toSet()
        val pivots = pivotColumnNames.toSet()
        val groups = groupColumnNames.toSet()

        if (firstAggregateIndex == -1) {
            throw ColumnMismatchException(
                "The following aggregate column names were requested " +
                        "`$aggregateColumnNames` but none were found in the source result set."
            )
        }

        // The aggregate field names must not contain any of the pivot field names
        pivotColumnNames.forEach { pivotField ->
            if (aggregates.contains(pivotField)) {
                throw InvalidPivotInputException(
                    "The aggregate field '$pivotField' was also found in the pivot columns. " +
                            "Cannot pivot on aggregated field."
                )
            }
        }

        // The aggregate fields + pivot fields + group fields must not contain duplicates
        val pivotColumnSet = aggregates
            .union(pivots)
            .union(groups)
        // Converting to sets drops repeats within one list, so only names shared between lists are
        // caught: aggregates {a}, pivots {p} and groups {g, a} give a union of 3 against a total
        // of 4, which throws.
        if (pivotColumnSet.size
            != aggregates.size + pivots.size + groups.size
        ) {
            throw InvalidPivotInputException(
                "Encountered duplicate field name in aggregate, pivot, and/or group fields. " +
                        "All field names must be unique."
            )
        }
    }

    /**
     * Only pivot, group and aggregate names are checked; extra column names are not.
     */
    private fun validateColumnNames(sourceColumnLabels: Set<String>) {
        for (pivotColumnName in (pivotColumnNames + groupColumnNames + aggregateColumnNames)) {
            if (!sourceColumnLabels.contains(pivotColumnName)) {
                throw ColumnMismatchException(
                    "Error pivoting data. Expected source result set to include column '$pivotColumnName'"
                )
            }
        }
    }

    /**
     * Returns null when the row's pivot key matches no pivot column. Example with 3 pivot columns
     * and 2 aggregates, pivot 1 and aggregate 1: ByPivotColumn gives 1*2+1=3 and ByAggregateField
     * gives 1*3+1=4.
     */
    private fun insertionIndex(pivotKey: List<Any?>, aggregateField: String): Int? {
        val pivotIndex = pivotKeyIndices[pivotKey] ?: return null
        val aggregateIndex = aggregateIndices[aggregateField]
            ?: throw PivotingException(
                "Unexpected aggregate field '$aggregateField' encountered while pivoting data."
            )

        return when (ordering) {
            PivotedResultOrdering.ByPivotColumn -> (pivotIndex * aggregateColumnNames.size) + aggregateIndex
            PivotedResultOrdering.ByAggregateField -> (aggregateIndex * pivotKeyIndices.size) + pivotIndex
        }
    }

    private fun updateOutputRow(
        pivotedOutputRow: BufferedResultSetRow,
        groupingData: List<Any?>,
        aggregateValues: Array<Any?>,
        extraValues: Array<Any?>
    ) {
        // Cells are filled as group values, then aggregate slots, then extra values; with 2 group
        // values, 6 slots and 1 extra, cells 0–1 take groups, cells 2–7 take slots 0–5 and cell 8
        // takes extra 0. Every cell must be an InMemoryResultSetCell or the cast throws.
        pivotedOutputRow.eachCellIndexed { idx, cell ->
            val bufferedCell = cell as InMemoryResultSetCell
            when {
                idx < groupingData.size -> bufferedCell.value = groupingData[idx]
                idx < groupingData.size + aggregateValues.size -> bufferedCell.value =
                    aggregateValues[idx - groupingData.size]
                else -> bufferedCell.value =
                    extraValues[idx - (groupingData.size + aggregateValues.size)]
            }
        }
    }
}
