/*
 * Builds the SQL strings for a prepared query: the main query, plus optional totals, row-totals,
 * grand-totals and extents queries. All of them come from one lazy computation, `computedSqlInfo`,
 * that runs on first access. That computation returns empty strings when prepare already found
 * fatal errors; otherwise it generates each query in turn. Every query goes through `computeSql`,
 * which runs the Calcite-based writer, swaps temporary materialization names for real aggregate
 * table names and restores oversized field SQL. `prependWithPreambleAndWith` then adds the
 * preamble and the WITH clause. The public accessors only read the cached result, so the first
 * accessor call pays for the whole generation.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.algebra.HTToCalciteAdapter
import com.valdavio.algebra.Request
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.DistilledForAlgebra
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Pivoter
import com.valdavio.aragonite.interfaces.PreparedQuery
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Holds everything prepare produced and turns it into SQL on demand. The temporary-materialization
 * map is keyed by the temporary name that the SQL writer emits, not by the real table name.
 */
internal class PreparedQueryImpl(
    override val distilledForAlgebra: DistilledForAlgebra,
    private val htDialect: HTDialect,
    // This does NOT include definition errors
    private val errorsFromPrepare: LookmlErrorCollector.UpstreamLookmlErrors,
    private val nonAggDerivedTableMap: Map<String, Preprocessor.DerivedTableWithLiquid>,
    private val explore: LookmlExplore,
    override val queryParams: FinalizedQueryParams,
    private val internalParams: QueryInternalParameters,
    // maps a tmp name to a derived table containing the materialized data
    private val tmpMaterializationNamesToDts: Map<String, DerivedTable>,
    private val userAttributesUsedContingently: Map<String, String?>,
    private val userAttributesUsedContingentlyInSql: Map<String, String?>,
    override val usesDistinctPercentiles: Boolean,
    private val contextualPayloadMaker: (QueryParams.TotalsContext) -> Aragonite.SimpleAlgebraPayload?,
    private val extentsRequest: Request?,
    override val liquidRenderer: LookmlLiquidRenderer,
    private val informationSchema: LookmlObjectTypes.InformationSchema?,
    private val pivoter: Pivoter?,
) : PreparedQuery {
    companion object {
        /**
         * Totals-query row limit when pivots exist and no column limit is set, and either the user
         * limit is -1 or the query is a JVM export.
         */
        const val MAX_COLUMN_LIMIT = 16384
        /**
         * Fixed row limit placed on the row-totals query.
         */
        const val MAX_PIVOT_RESULT_SET_SIZE = 30_000
    }

    /**
     * Errors from prepare plus the definition errors of every
     * non-aggregate derived table.
     */
    private val errorsPreSqlGen by lazy {
        // Starts from a collector seeded with the prepare errors, so the errors passed in are
        // never mutated.
        val errorCollector = errorsFromPrepare.toCollector()
        nonAggDerivedTableMap.values.forEach { dt ->
            errorCollector.mergeUpstreamErrors(dt.definitionErrors())
        }
        errorCollector.toUpstreamErrors()
    }

    /**
     * Cached output of one generation pass; each SQL field is null when that query is not needed,
     * but every field is an empty string when generation was skipped.
     */
    private data class GeneratedSqlInfo(
        val mainSql: String,
        val totalsSql: String?,
        val rowTotalsSql: String?,
        val grandTotalsSql: String?,
        val extentsSql: String?,
        val usedAggregateAwareness: Boolean,
        val viewsUsed: Set<String>,
        val upstreamErrors: LookmlErrorCollector.UpstreamLookmlErrors,
        val aggTablesUsed: Map<String, DerivedTable>,
    )

    /**
     * Evaluated once; this is where `markRequired` is called on aggregate tables, so the marking
     * happens on first access to any SQL, issue, or derived-table accessor.
     */
    private val computedSqlInfo: GeneratedSqlInfo by lazy {
        /**
         * Fatal errors stop generation entirely, so no aggregate table is marked required and no
         * views are reported as used.
         */
        if (errorsPreSqlGen.hasFatalErrors()) {
            GeneratedSqlInfo(
                mainSql = "",
                totalsSql = "",
                rowTotalsSql = "",
                grandTotalsSql = "",
                extentsSql = "",
                usedAggregateAwareness = false,
                viewsUsed = emptySet(),
                upstreamErrors = errorsPreSqlGen,
                aggTablesUsed = emptyMap(),
            )
        } else {
            // Uses a fresh collector rather than `errorsPreSqlGen`, so that derived-table
            // definition errors are merged below only for the tables this SQL actually needs;
            // pivoting errors also land here.
            val errorCollector = errorsFromPrepare.toCollector()

            // Only the main query receives the collector, because only the pivoter reports errors;
            // each call returns the SQL, whether a materialization was used, and the view names
            // involved.
            val (mainSql, mainAA, mainViews) = computeMainSql(errorCollector)
            val (totalsSql, totalsAA, totalsViews) = computeTotalsSql()
            val (rowTotalsSql, rowTotalsAA, rowTotalsViews) = computeRowTotalsSql()
            val (grandTotalsSql, grandTotalsAA, grandTotalsViews) = computeGrandTotalsSql()
            val (extentsSql, extentsAA, extentsViews) = computeExtentsSql()
            // Aggregate awareness counts as used if any single query substituted a
            // materialization.
            val usedAggregateAwareness = listOf(
                mainAA,
                totalsAA,
                rowTotalsAA,
                grandTotalsAA,
                extentsAA
            ).any { it }
                    // Union of underlying view names and temporary materialization names across
                    // all generated queries.
                    val viewsUsed = buildSet {
                        addAll(mainViews)
                        addAll(totalsViews); addAll(rowTotalsViews); addAll(grandTotalsViews)
                        addAll(extentsViews)
                    }
                    // Because `computeSql` adds the temporary names it used to its view list, this
                    // keeps exactly the materializations some query referenced; for example, used
                    // {t1} out of {t1, t2} keeps only t1.
                    val aggTablesUsed = tmpMaterializationNamesToDts.filter { (tmpName, _) ->
                        viewsUsed.contains(tmpName)
                    }
            // With aggregate awareness, derived tables that no query referenced contribute no
            // definition errors; without it, every non-aggregate derived table does.
            val nonAggDerivedTableMapForSql = if (usedAggregateAwareness) {
                nonAggDerivedTableMap.filterKeys { viewsUsed.contains(it) }
            } else {
                nonAggDerivedTableMap
            }
            nonAggDerivedTableMapForSql.values.forEach { dt ->
                errorCollector.mergeUpstreamErrors(dt.definitionErrors())
            }
            GeneratedSqlInfo(
                mainSql = mainSql,
                totalsSql = totalsSql,
                rowTotalsSql = rowTotalsSql,
                grandTotalsSql = grandTotalsSql,
                extentsSql = extentsSql,
                usedAggregateAwareness = usedAggregateAwareness,
                viewsUsed = viewsUsed,
                upstreamErrors = errorCollector.toUpstreamErrors(),
                aggTablesUsed = aggTablesUsed,
            )
        }
    }

    /**
     * All five SQL accessors read the same lazy value, so calling any one generates all of them.
     */
    override fun mainSql(): String {
        return computedSqlInfo.mainSql
    }

    override fun totalsSql(): String? {
        return computedSqlInfo.totalsSql
    }

    override fun rowTotalsSql(): String? {
        return computedSqlInfo.rowTotalsSql
    }

    override fun grandTotalsSql(): String? {
        return computedSqlInfo.grandTotalsSql
    }

    override fun extentsSql(): String? {
        return computedSqlInfo.extentsSql
    }

    /**
     * Checked in order: with no materializations at all the answer is NO_TNDTS_AVAILABLE even
     * before generation; otherwise it depends on whether any generated query used one.
     */
    override fun optimizedWithAggAwareness(): PreparedQuery.OptimizedWithAggAwareness {
        return when {
            tmpMaterializationNamesToDts.isEmpty() -> PreparedQuery.OptimizedWithAggAwareness.NO_TNDTS_AVAILABLE
            computedSqlInfo.usedAggregateAwareness -> PreparedQuery.OptimizedWithAggAwareness.YES
            else -> PreparedQuery.OptimizedWithAggAwareness.FAILED_TO_OPTIMIZE
        }
    }

    override fun aggregateTablesUsed(): Map<String, DerivedTable> {
        return computedSqlInfo.aggTablesUsed
    }

    /**
     * Extents reuse the main distilled explore and the MAIN totals context for the WITH clause;
     * with no extents request, nothing is generated and no views are reported.
     */
    private fun computeExtentsSql(): Triple<String?, Boolean, Collection<String>> {
        if (extentsRequest == null) {
            return Triple(null, false, emptySet())
        }
        return computeSqlAndAppendPreamble(
            extentsRequest,
            distilledForAlgebra.distilledExplore,
            distilledForAlgebra.tooBigFieldSqls,
            QueryParams.TotalsContext.MAIN
        )
    }

    private fun computeMainSql(
        errorCollector: LookmlErrorCollector,
    ): Triple<String, Boolean, Collection<String>> {
            val (sql, wasAAUsed, aliasedViewNames) = computeSql(
                distilledForAlgebra.request,
                distilledForAlgebra.distilledExplore,
                distilledForAlgebra.tooBigFieldSqls,
            )
            // Pivoting happens in SQL only when pivot, grouped and aggregate fields are all
            // present and the dialect supports it; the dialect is told whether subtotals are
            // requested.
            val sqlMaybePivoted =
                if (
                    distilledForAlgebra.request.pivotFields.isNotEmpty() &&
                    distilledForAlgebra.request.groupedFields.isNotEmpty() &&
                    distilledForAlgebra.request.aggregateFields.isNotEmpty() &&
                    htDialect.supportsPivotInDB(queryParams.subtotals.isNotEmpty())
            ) {
                // Preparation is expected to supply a pivoter whenever these conditions hold; a
                // null pivoter here raises an AssertionError.
                val pivoter = this.pivoter ?: throw AssertionError("expecting a pivoter if we are pivoting")
                val groupedFields =
                    distilledForAlgebra.request.groupedFields.map { queryParams.smartQueryParams.lookupField(it) }
                val pivotFields =
                    distilledForAlgebra.request.pivotFields.map { queryParams.smartQueryParams.lookupField(it) }

                // Delegates every QueryParams member to the real params and overrides only the
                // limit, with the resolved hidden limit; when that is null, -1 is used.
                val queryParamsPatchedWithHiddenLimit = object : QueryParams by queryParams {
                    override val limit: Int =
                        queryParams.smartQueryParams.resolvedLimit(true) ?: -1
                }

                pivoter.pivot(
                    explore = explore,
                    internalParameters = internalParams,
                    queryParams = queryParamsPatchedWithHiddenLimit,
                    mainSql = sql,
                    groupedFields = groupedFields,
                    pivotFields = pivotFields,
                    fieldAliases = queryParams.fieldAliases.toMutableMap(),
                    errorCollector = errorCollector,
                )
            } else {
                sql
            }
            // Note we only include preamble and non agg ndts here.
            val scope = if (wasAAUsed) aliasedViewNames.toSet() else null
            val sqlWithPreambleAndAggregateFields =
                prependWithPreambleAndWith(sqlMaybePivoted, QueryParams.TotalsContext.MAIN, scope)
        return Triple(sqlWithPreambleAndAggregateFields, wasAAUsed, aliasedViewNames)
    }
    /**
     * Recomputed on every read and forces SQL generation; temporary derived tables are added under
     * their own `name`, and on a key clash they replace the non-aggregate entry.
     */
    override val derivedTableMap: Map<String, DerivedTable>
        get() {
            val nonAggDerivedTableMapFinal = nonAggDerivedTableMapFinal
            // Note - these tmp tables might not be required
            return nonAggDerivedTableMapFinal + tmpMaterializationNamesToDts.values.map {
                it.name to it
            }
        }

    override fun userAttributesUsedContingently(inSqlOnly: Boolean): Map<String, String?> {
        return if (inSqlOnly) {
            userAttributesUsedContingentlyInSql
        } else {
            userAttributesUsedContingently
        }
    }

    /**
     * Asking for issues with SQL generation triggers the full lazy generation; without it, only
     * prepare and definition errors are returned, and no SQL is built.
     */
    override fun issues(withSqlGen: Boolean): LookmlErrorCollector.UpstreamLookmlErrors {
        return if (withSqlGen) {
            computedSqlInfo.upstreamErrors
        } else {
            errorsPreSqlGen
        }
    }

    /**
     * Narrows to the referenced derived tables only when materializations are enabled and actually
     * used; otherwise all non-aggregate derived tables are kept.
     */
    private val nonAggDerivedTableMapFinal: Map<String, DerivedTable>
        get() = if (internalParams.useMaterializations && computedSqlInfo.usedAggregateAwareness) {
            // rebuild based on what's actually used to generate SQL
            nonAggDerivedTableMap.filterKeys {  computedSqlInfo.viewsUsed.contains(it) }
        } else {
            nonAggDerivedTableMap
        }

    /**
     * Creates a new writer for each call, so the main query and the totals queries are generated
     * independently against their own explore.
     */
    private fun computeSql(
        request: Request,
        exploreForAlgebra: LookmlObjectTypes.Explore,
        tooBigFieldSqls: Map<String, String>,
    ): Triple<String, Boolean, Collection<String>> {
        val writer = HTToCalciteAdapter.createSqlWriterFromExplore(
            exploreForAlgebra,
            null,
            htDialect,
            informationSchema,
        )

        // The writer returns SQL that may still contain temporary names, the set of temporary
        // materializations it chose, and the aliased view names it referenced.
        val (sqlWithPossibleRealAggNames, materializedTablesUsed, aliasedViewNames) = writer.sqlWithMaterializationsUsed(
            request
        )
        // Swap each temporary materialization name for the real aggregate table name,
        // marking that aggregate table as required.
        var subbingSql = sqlWithPossibleRealAggNames
        // `getValue` throws if the writer reports a temporary name not in the map; every
        // occurrence is replaced case-insensitively, and the table is marked required as a side
        // effect.
        materializedTablesUsed.forEach { tmpAggTableName ->
            val realAggTableName = tmpMaterializationNamesToDts.getValue(tmpAggTableName).markRequired()
                .sqlTableName()
            subbingSql = subbingSql.replace(tmpAggTableName, realAggTableName, ignoreCase = true)
        }

        // Each regex match carries the fully qualified field name in group 1; a match with no
        // entry in `tooBigFieldSqls` is left unchanged.
        if (tooBigFieldSqls.isNotEmpty()) {
            subbingSql =
                LookmlExplore.TOO_BIG_SQL_REGEX.replace(subbingSql) { matchResult ->
                    val regexCapturedFullyQualifiedFieldName = matchResult.groupValues[1]
                    tooBigFieldSqls[regexCapturedFullyQualifiedFieldName]
                        ?: matchResult.value
                }
        }
        // Join aliases are resolved first, then the explore's own view name; both map to the
        // underlying view name, so two aliases of the same view collapse to one entry.
        val viewsUsed = aliasedViewNames.map {
            if (explore.joinMap.containsKey(it)) {
                explore.joinMap.getValue(it).basedOnViewName
            } else if (it == explore.viewName) {
                explore.baseView.basedOnViewName
            } else {
                throw AssertionError("Calcite should never return a view we don't recognize here")
            }
        }.toSet()
        // The flag is true exactly when at least one materialization was substituted; the returned
        // names mix underlying views with temporary names.
        return Triple(subbingSql, materializedTablesUsed.isNotEmpty(), viewsUsed + materializedTablesUsed)
    }

    private fun prependWithPreambleAndWith(
        sql: String,
        totalsContext: QueryParams.TotalsContext,
        viewsUsedInAa: Set<String>?,
    ): String {
        // The WITH clause is built from all non-aggregate derived tables; the scope argument lets
        // the helper restrict them when aggregate awareness was used.
        val withStatement = ExploreSqlGenerationHelper.withCTESql(
            htDialect,
            totalsContext,
            nonAggDerivedTableMap.values,
            viewsUsedInAa,
        )
        return buildString {
            // These items are only added when no NDT chain requires this query.
            if (internalParams.ndtRequiringChain.isEmpty()) {
                // Output order is the percentile prefix, then the preamble plus a newline, then
                // the WITH clause, then the query body.
                if (usesDistinctPercentiles) {
                    append(htDialect.sqlDistinctPercentilesPrefixForQuery())
                }
                if (explore.sqlPreamble != null) {
                    append(explore.sqlPreamble)
                    append("\n")
                }
            }
            append(withStatement)
            append(sql)
        }
    }

    private fun computeTotalsSql(): Triple<String?, Boolean, Collection<String>> {
        if (queryParams.totalQueryRequired) {
            // Falls back to the main distilled data when the payload is null; a non-null payload
            // that is not a DistilledForAlgebra makes the cast throw.
            val payload = contextualPayloadMaker(QueryParams.TotalsContext.TOTAL)
            val distilledForTotalsForAlgebra = payload as DistilledForAlgebra?
                ?: distilledForAlgebra
            val pivotSorts = distilledForTotalsForAlgebra.request.pivotSortFields
            // Pivot sorts are resolved to their sort fields, keeping the original when resolution
            // fails; without pivot sorts, results sorts apply only to pivot-only queries, and
            // otherwise there is no sort.
            val sortFields = if (!pivotSorts.isNullOrEmpty()) {
                pivotSorts.map {
                    val resolved = queryParams.resolveSortField(it.field)
                    it.copy(field = resolved ?: it.field)
                }.distinct()
            } else if (distilledForTotalsForAlgebra.request.pivotFields.isNotEmpty() &&
                distilledForTotalsForAlgebra.request.groupedFields.isEmpty()
            ) {
                distilledForTotalsForAlgebra.request.resultsSortFields
            } else {
                emptyList()
            }

            // Example: with pivots, column limit -1, limit 500 and no JVM export, the limit is
            // 500; with limit -1 it is 16384; without pivots the totals query returns one row.
            val maxColumns = if (queryParams.pivots.isNotEmpty()) {
                if (queryParams.columnLimit != -1) {
                    queryParams.columnLimit
                } else if (queryParams.limit == -1 || internalParams.jvmExport) {
                    MAX_COLUMN_LIMIT
                } else {
                    queryParams.limit
                }
            } else {
                1
            }
            // For a column prefetch without user totals, measure conditions are dropped (unknown
            // fields are kept) along with all aggregates, so only the set of pivot columns is
            // computed.
            val (conditions, aggs) = if (queryParams.requiresTotalPrefetchForColumns && !queryParams.total) {
                // Keep only conditions that are not on measures, and drop the aggregates.
                val measuresWithoutCalculatedFields = (
                        distilledForTotalsForAlgebra.request.conditionDefs.filterKeys {
                            val field = queryParams.smartQueryParams.getField(it)
                            field == null || !field.isMeasure
                        }
                        )
                Pair(measuresWithoutCalculatedFields, emptyList())
            } else {
                Pair(
                    distilledForTotalsForAlgebra.request.conditionDefs,
                    distilledForTotalsForAlgebra.request.aggregateFields,
                )
            }

            // Totals drop grouping and subtotals, so each result row is one pivot column or a
            // single overall row.
            val totalsRequest = distilledForTotalsForAlgebra.request.copy(
                groupedFields = emptyList(),
                limit = maxColumns,
                subtotalFieldSets = emptyList(),
                conditionDefs = conditions,
                aggregateFields = aggs,
                resultsSortFields = sortFields,
            )
            // Uses the TOTAL context so the WITH clause is generated for totals.
            return computeSqlAndAppendPreamble(
                totalsRequest,
                distilledForTotalsForAlgebra.distilledExplore,
                distilledForTotalsForAlgebra.tooBigFieldSqls,
                QueryParams.TotalsContext.TOTAL
            )
        }
        return Triple(null, false, emptySet())
    }

    private fun computeRowTotalsSql(): Triple<String?, Boolean, Collection<String>> {
        // Row totals run only when a row total is requested; they keep grouping but remove pivots.
        if (queryParams.rowTotal != null) {
            val payload = contextualPayloadMaker(QueryParams.TotalsContext.ROW_TOTAL)
            val distilledForRowTotalsForAlgebra = payload as DistilledForAlgebra?
                ?: distilledForAlgebra
            val request = distilledForRowTotalsForAlgebra.request
            // Only sorts on fields present in the row-totals output are kept.
            val rowTotalFields = (request.groupedFields + request.aggregateFields).toSet()
            // Request sorts come before user sorts, so `distinctBy` keeps the request's sort when
            // both name the same field.
            val allSorts = request.resultsSortFields + queryParams.sorts
                .map { SmartQueryParams.sortToResultSortField(it) }
            val includeTopNSorts = allSorts.distinctBy { it.field }
                .filter { rowTotalFields.contains(it.field) }

            // Subtotal sets come from the query params rather than the distilled request, and the
            // row count is capped at MAX_PIVOT_RESULT_SET_SIZE.
            val rowTotalRequest = request.copy(
                    // Null out certain fields that are either not feasible or unneeded
                    pivotFields = emptyList(),
                    pivotSortFields = emptyList(),
                    subtotalFieldSets = queryParams.subtotalFieldSets,
                    limit = MAX_PIVOT_RESULT_SET_SIZE,
                    resultsSortFields = includeTopNSorts,
                )

            return computeSqlAndAppendPreamble(
                rowTotalRequest,
                distilledForRowTotalsForAlgebra.distilledExplore,
                distilledForRowTotalsForAlgebra.tooBigFieldSqls,
                QueryParams.TotalsContext.ROW_TOTAL,
            )
        }
        return Triple(null, false, emptySet())
    }

    private fun computeGrandTotalsSql(): Triple<String?, Boolean, Collection<String>> {
        // Grand totals need both a row total and user totals; the query keeps conditions but drops
        // grouping, pivots, subtotals and sorts, returning one row.
        if (queryParams.rowTotal != null && queryParams.total) {
            val payload = contextualPayloadMaker(QueryParams.TotalsContext.GRAND_TOTAL)
            val distilledForGrandTotalsForAlgebra = payload as DistilledForAlgebra?
                ?: distilledForAlgebra
            val request = distilledForGrandTotalsForAlgebra.request
            val grandTotalRequest = request.copy(
                groupedFields = emptyList(),
                // Null out certain fields that are either not feasible or unneeded
                pivotFields = emptyList(),
                pivotSortFields = emptyList(),
                subtotalFieldSets = emptyList(),
                // We deliberately do NOT null out SQL conditions and filtering.
                resultsSortFields = emptyList(),
                limit = 1,
            )
            return computeSqlAndAppendPreamble(
                grandTotalRequest,
                distilledForGrandTotalsForAlgebra.distilledExplore,
                distilledForGrandTotalsForAlgebra.tooBigFieldSqls,
                QueryParams.TotalsContext.GRAND_TOTAL,
            )
        }
        return Triple(null, false, emptySet())
    }

    /**
     * Shared path for the extents and totals queries; the main query does the same steps inline,
     * because it may pivot between them.
     */
    private fun computeSqlAndAppendPreamble(
        request: Request,
        explore: LookmlObjectTypes.Explore,
        tooBigFieldSqls: Map<String, String>,
        totalsContext: QueryParams.TotalsContext
    ): Triple<String, Boolean, Collection<String>> {
        val (sql, wasAAUsed, aliasedViewNames) = computeSql(
            request,
            explore,
            tooBigFieldSqls,
        )
        // Same scoping rule as the main query: referenced views only when a materialization was
        // used, otherwise null.
        val scopeQuery = if (wasAAUsed) aliasedViewNames.toSet() else null
        val sqlWithPreambleAndAggregateFields =
            prependWithPreambleAndWith(sql, totalsContext, scopeQuery)

        return Triple(sqlWithPreambleAndAggregateFields, wasAAUsed, aliasedViewNames)
    }
}
