/*
 * Collects optional subtotal, pivot and total settings through chained calls that each return the
 * same builder, then wraps a base result set in layers when build runs. The layers are applied in
 * a fixed order, whatever order the calls were made in: subtotal pre-filtering (only when also
 * pivoting), pivoting, subtotaling, totaling, and finally a projection to the visible columns.
 * Calling a configuration method again replaces its earlier settings.
 */
package com.valdavio.stream.resultset

import com.valdavio.stream.resultset.jdbc.JDBCResultSet
import com.valdavio.stream.resultset.pivot.PivotedResultOrdering
import com.valdavio.stream.resultset.pivot.PivotedResultSet
import com.valdavio.stream.resultset.projection.ProjectedResultSet
import com.valdavio.stream.resultset.subtotal.SubtotalingStrategy
import com.valdavio.stream.resultset.total.TotaledResultSet

/**
 * Builds up a [ResultSet].
 *
 * Usage: `ResultSetBuilder(fromJdbc, visibleColumns).subtotaled(...).pivoted(...).totaled(...).build()`.
 */
class ResultSetBuilder(
    private val base: ResultSet,
    private val visibleColumns: Set<String>,
) {
    /**
     * Each requirement stays null until its method is called, and build skips every stage whose
     * requirement is null.
     */
    private var subtotalRequirements: SubtotalRequirements? = null
    private var pivotRequirements: PivotRequirements? = null
    private var totalRequirements: TotalRequirements? = null

    constructor(
        baseJDBCResultSet: java.sql.ResultSet,
        visibleColumns: Set<String>,
    ) :
        this(JDBCResultSet(baseJDBCResultSet), visibleColumns)

    fun subtotaled(strategy: SubtotalingStrategy) = apply {
        subtotalRequirements = SubtotalRequirements(strategy)
    }

    fun pivoted(
        pivotColumns: List<Map<String, Any?>>,
        aggregateColumnNames: List<String>,
        groupColumnNames: List<String>,
        pivotedColumnNames: List<String>,
        ordering: PivotedResultOrdering = PivotedResultOrdering.ByPivotColumn,
    ) = apply {
        pivotRequirements = PivotRequirements(
            pivotColumns,
            aggregateColumnNames,
            groupColumnNames,
            pivotedColumnNames,
            ordering,
        )
    }

    fun totaled(totals: List<Map<String, Any?>>) = apply {
        totalRequirements = TotalRequirements(totals)
    }

    fun build(): ResultSet {
        var currentBase = base

        // Local copies let the totals null check smart-cast; the boolean flags below don't
        // smart-cast, hence the !! uses.
        val subtotalRequirements = subtotalRequirements
        val pivotRequirements = pivotRequirements
        val totalRequirements = totalRequirements

        val requiresSubtotals = subtotalRequirements != null
        val requiresPivot = pivotRequirements != null

        // When both stages are set, the strategy first filters the rows that feed the pivot;
        // without a pivot, subtotaling works on the base directly.
        if (requiresSubtotals && requiresPivot) {
            currentBase = subtotalRequirements!!.subtotalingStrategy.filteredForPivoter(currentBase)
        }

        if (requiresPivot) {
            val pivotColumns = pivotRequirements!!.pivotColumns
            val pivotedColumns =
                pivotRequirements.pivotedColumnNames.filter { it in visibleColumns }
            val aggregateColumnNames = pivotRequirements.aggregateColumnNames
            val groupColumnNames = pivotRequirements.groupColumnNames
            val pivotOrdering = pivotRequirements.ordering
            // Columns the subtotaling strategy needs are carried through the pivot so the later
            // subtotal step still finds them; this list is empty without subtotals.
            val additionalColumns =
                subtotalRequirements?.subtotalingStrategy?.requiredColumns ?: emptyList()
            currentBase = PivotedResultSet(
                currentBase, pivotColumns, pivotedColumns, aggregateColumnNames,
                groupColumnNames, pivotOrdering, additionalColumns,
            )
        }

        // Subtotals run after pivoting, so they see the pivoted rows.
        if (requiresSubtotals) {
            currentBase = subtotalRequirements!!.subtotalingStrategy.subtotal(currentBase)
        }

        // Totals wrap the subtotaled output.
        if (totalRequirements != null) {
            currentBase = TotaledResultSet(currentBase, totalRequirements.totals)
        }

        // Projection comes last, so earlier stages can read hidden columns while the caller sees
        // only visibleColumns.
        return ProjectedResultSet(currentBase, visibleColumns)
    }

    private data class SubtotalRequirements(
        val subtotalingStrategy: SubtotalingStrategy,
    )

    private data class PivotRequirements(
        val pivotColumns: List<Map<String, Any?>>,
        val aggregateColumnNames: List<String>,
        val groupColumnNames: List<String>,
        val pivotedColumnNames: List<String>,
        val ordering: PivotedResultOrdering,
    )

    private data class TotalRequirements(
        val totals: List<Map<String, Any?>>,
    )

}
