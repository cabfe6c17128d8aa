package com.valdavio.stream.resultset.subtotal

import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.filter.FilteredResultSet

/**
 * Sealed class representing different strategies for producing subtotal result sets.
 * This enables exhaustive when expressions when subclasses are implemented in Kotlin.
 * Each strategy defines how subtotaling is performed using different approaches.
 */
sealed class SubtotalingStrategy {

    /**
     * Returns the list of column labels required for this subtotaling strategy.
     */
    abstract val requiredColumns: List<String>

    /**
     * Returns a filtered result set to be used for pivoting, or the base result set unchanged.
     * Only some strategies require filtered pivoting (e.g., DividerField).
     */
    abstract fun filteredForPivoter(baseResultSet: ResultSet): ResultSet

    /**
     * Applies subtotaling logic to the given result set based on the configured behavior.
     *
     * @param baseResultSet The input result set containing data rows
     * @return A result set with subtotaled data according to the strategy's implementation
     */
    abstract fun subtotal(baseResultSet: ResultSet): ResultSet

    /**
     * Column-based subtotaling strategy with explicit constructor parameters.
     * Processes result sets where subtotal information is embedded as a special column value.
     */
    data class Column(
        private val name: String,
        private val subtotalColumnsCount: Int
    ) : SubtotalingStrategy() {
        /**
         * The only required column is the one containing subtotal level information.
         */
        override val requiredColumns: List<String> = listOf(name)

        /**
         * Pivoting sees every row unfiltered, subtotal rows included.
         */
        override fun filteredForPivoter(baseResultSet: ResultSet): ResultSet = baseResultSet

        /**
         * Creates a subtotaled result set using the configured column and subtotal count.
         *
         * @param baseResultSet The input result set containing data rows
         * @return A [SubtotaledResultSet] instance configured with this strategy's parameters
         */
        override fun subtotal(baseResultSet: ResultSet): ResultSet {
            // Throws MissingSubtotalColumnException here if the column is absent from the base
            // metadata.
            return SubtotaledResultSet(baseResultSet, name, subtotalColumnsCount)
        }
    }

    /**
     * Buffered subtotaling strategy that accepts subtotal and grouping columns as constructor parameters.
     */
    data class Buffered(
        private val subtotalColumns: List<String>,
        private val groupingColumns: List<String>
    ) : SubtotalingStrategy() {

        /**
         * Requires no particular column labels up front.
         */
        override val requiredColumns: List<String> = emptyList()

        override fun filteredForPivoter(baseResultSet: ResultSet): ResultSet = baseResultSet

        /**
         * Creates a buffered subtotaled result set using the configured subtotal and grouping columns.
         *
         * @param baseResultSet The input result set to process
         * @return A [BufferedSubtotaledResultSet] instance configured with this strategy's parameters
         */
        override fun subtotal(baseResultSet: ResultSet): ResultSet {
            return BufferedSubtotaledResultSet(baseResultSet, subtotalColumns, groupingColumns)
        }
    }

    /**
     * Divider field strategy that accepts all necessary parameters as constructor parameters.
     * Uses divider fields to determine subtotal levels and filter rows based on grouping criteria.
     */
    data class DividerField(
        val dividerPrefix: String,
        val groupingColumnNames: List<String>,
        val subtotalColumnNames: List<String>,
        val numPivotColumns: Int
    ) : SubtotalingStrategy() {

        /**
         * One divider column per grouping column, named prefix plus zero-based index: prefix
         * "div_" with two grouping columns gives div_0 and div_1.
         */
        override val requiredColumns: List<String> = groupingColumnNames.indices.map { "$dividerPrefix$it" }

        /**
         * Applies subtotaling logic using the configured divider-based approach.
         *
         * @param baseResultSet The input result set containing data rows
         * @return A [DividerFieldSubtotaledResultSet] instance configured with this strategy's parameters
         */
        override fun subtotal(baseResultSet: ResultSet): ResultSet {
            // The divider prefix goes last, after the pivot column count.
            return DividerFieldSubtotaledResultSet(
                baseResultSet,
                groupingColumnNames,
                subtotalColumnNames,
                numPivotColumns,
                dividerPrefix
            )
        }

        /**
         * Keeps a row if any grouping column has a divider value of 1 with null data,
         * or has no divider value while being one of the pivot columns.
         */
        val pivotPreFilter: (ResultSetRow) -> Boolean = { row ->
            groupingColumnNames.withIndex().any { (index, gf) ->
                val divColName = "$dividerPrefix$index"
                // A missing column and a null value both count as null data.
                val dataIsNull = row[gf]?.`object` == null
                // The divider matches Long or Int 1 because a boxed Long never equals an Int. &&
                // binds tighter than ||, so a null divider alone keeps the row only for the first
                // numPivotColumns grouping columns.
                val divValue = row[divColName]?.`object`
                (divValue == 1L || divValue == 1) && dataIsNull || (divValue == null && index < numPivotColumns)
            }
        }

        /**
         * Pivoting sees only rows passing pivotPreFilter; with no grouping columns, any() is false
         * and every row is dropped.
         */
        override fun filteredForPivoter(baseResultSet: ResultSet): ResultSet =
            FilteredResultSet(baseResultSet, pivotPreFilter)
    }
}
