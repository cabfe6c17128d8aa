/*
 * Holds the result of preparing a query: the main SQL, plus totals, row-totals, grand-totals and
 * extents SQL, each of which may be null, along with the parameters, derived tables and
 * aggregate-awareness outcome.
 */
package com.valdavio.aragonite.interfaces

/**
 * Return type from QueryBuilder.prepareQuery.
 */
interface PreparedQuery {
    fun mainSql(): String
    fun totalsSql(): String?
    fun rowTotalsSql(): String?
    fun grandTotalsSql(): String?
    fun extentsSql(): String?
    val distilledForAlgebra: DistilledForAlgebra
    val queryParams: ExtendedQueryParams
    val derivedTableMap: Map<String, DerivedTable>
    fun userAttributesUsedContingently(inSqlOnly: Boolean): Map<String, String?>
    val usesDistinctPercentiles: Boolean
    val liquidRenderer: LiquidHandler
    fun optimizedWithAggAwareness(): OptimizedWithAggAwareness
    fun aggregateTablesUsed(): Map<String, DerivedTable>
    fun issues(withSqlGen: Boolean = false): LookmlErrorCollector.UpstreamLookmlErrors

    /**
     * The outcome reported by optimizedWithAggAwareness, with two distinct non-optimized cases.
     */
    enum class OptimizedWithAggAwareness {
        YES, NO_TNDTS_AVAILABLE, FAILED_TO_OPTIMIZE
    }
}
