/*
 * Works out which aggregate tables can answer a query on this explore. For each aggregate table
 * name, the model provides a table, which must be a derived table; its writer request, with sorts
 * cleared, is checked against the main query's parameters. A table that fails a check is still
 * returned, as a Materialization with no request plus the reason. A usable table activates its
 * fields on the shared Preprocessor before it is returned, so these calls change that
 * preprocessor's state.
 */
package com.valdavio.aragonite.model

import com.valdavio.algebra.Request
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.TableWithErrors
import com.valdavio.aragonite.prepare.ActiveField
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import java.util.UUID

class LookmlExplore(
    private val htDialect: HTDialect,
    private val dbTimezone: String?,
    private val fieldMap: Map<String, LookmlField>,
    private val aggregateTableNames: List<String>
) : Explore, ExploreProperties {

    /**
     * Returns the first reason the table cannot serve the query, or null if it can. The checks run
     * in a fixed order: definition errors, filter values, grouping, DISTINCT fanout, then
     * timezone.
     */
    private fun findAnyMaterializationError(
        materializationDt: DerivedTable,
        dtAlgebraRequest: Request?,
        mainQueryParams: SmartQueryParams,
        activeFieldMap: Map<String, ActiveField>,
        boundFilters: Set<String>
    ): String? {
        // A materialization without query params is treated as a broken precondition, not a user
        // error.
        val dtQueryParams = materializationDt.queryParams() ?: throw AssertionError("Materializations should always be native derived tables, contain non-null query params")
        val dtError = materializationDt.definitionErrors().toCollector()
        val firstError = dtError.errors().firstOrNull()
        // Only the first definition error is reported; the later checks never run for such a
        // table.
        if (firstError != null) return firstError.finalMessage
        if (dtAlgebraRequest == null) throw AssertionError("Should produce a request unless we had a fatal error")

        val aggTableTz = materializationDt.declaredTimezone()

        // getValue throws if a filter key of the table is not in fieldMap; the bound-filter
        // lookups below use mapNotNull and skip unknown names instead.
        val dtFilterFields = dtQueryParams.filters.keys.map { fieldMap.getValue(it) }
        val dtFilterOnlyFields = dtFilterFields.filter { it.isFilter || it.isParameter }.toSet()
        val queryBoundFilterFields = mainQueryParams.filters.keys.intersect(boundFilters).mapNotNull { fieldMap[it] }
        val ndtBoundFilterFields = dtQueryParams.filters.keys.intersect(boundFilters).mapNotNull { fieldMap[it] }
        // The Set plus operator collapses duplicates, so a field that is both filter-only and
        // bound is compared only once.
        val allFilterFields = dtFilterOnlyFields + mainQueryParams.activeFilterOnlyFields + queryBoundFilterFields + ndtBoundFilterFields
        allFilterFields.forEach { field ->
            val queryFilter = mainQueryParams.filters[field.name] ?: ""
            val dtFilter = dtQueryParams.filters[field.name] ?: ""
            if (dtFilter != queryFilter) {
                // The label is chosen by precedence: a filter field comes first, then a bound
                // filter, and anything else is called a parameter.
                val fieldType = if (field.isFilter) "filter" else if (boundFilters.contains(field.name)) "bind_filter" else "parameter"
                if (queryFilter.isNotBlank() && dtFilter.isNotBlank()) {
                    return "$fieldType field ${field.name} did not have the same filter value in the query ('$queryFilter') as in the aggregate_table ('$dtFilter')"
                } else if (queryFilter.isNotBlank()) {
                    return "$fieldType field ${field.name} was filtered in the query but not in the aggregate table"
                } else {
                    return "$fieldType field ${field.name} was filtered in the aggregate table but not in the query"
                }
            }
        }
        // A table with no grouped fields cannot serve a query that groups or pivots. Example:
        // pivots [a] and grouped [a, b] report "a, b".
        if (dtAlgebraRequest.groupedFields.isEmpty()) {
            val grouped = mainQueryParams.groupedFields()
            if (grouped.isNotEmpty() || mainQueryParams.pivots.isNotEmpty()) {
                val missingFields = (mainQueryParams.pivots + mainQueryParams.groupedFields()).distinct()
                return "it does not include the following fields in the query: ${missingFields.joinToString(", ")}"
            }
        }
        // Each measure that the table names and the query activates must agree on whether it
        // became DISTINCT through a join fanout.
        for (fName in dtQueryParams.fields + dtQueryParams.filters.keys) {
            val activeFieldInQuery = activeFieldMap[fName]
            if (activeFieldInQuery != null && activeFieldInQuery.baseField.isMeasure) {
                val hadContingentTypeInDt = dtAlgebraRequest.aggregatesWithContingentTypes.containsKey(fName)
                val hadContingentTypeInQuery = activeFieldInQuery.contingentType() != null
                if (hadContingentTypeInDt && !hadContingentTypeInQuery) {
                    return "field $fName was DISTINCT in the table due to a join fanout, but there was no fanout in the query"
                }
                if (hadContingentTypeInQuery && !hadContingentTypeInDt) {
                    return "field $fName was DISTINCT in the query due to a join fanout, but there was no fanout in the table"
                }
            }
        }
        // Kept lazy so the time-based fields are only computed once the timezones disagree.
        val lazyTzFields = lazy { timeBasedFields(mainQueryParams, activeFieldMap) }
        // A table without a timezone still matches a query running in the db timezone. Any other
        // difference counts, including a table timezone set while the query timezone is null.
        if (aggTableTz != mainQueryParams.queryTimezone && !(aggTableTz == null && mainQueryParams.queryTimezone == dbTimezone)) {
            // A timezone mismatch only matters when the query has time-based fields.
            if (lazyTzFields.value.isNotEmpty()) {
                val msg = when {
                    aggTableTz != null -> {
                        if (mainQueryParams.queryTimezone != dbTimezone) {
                            "derived table has timezone $aggTableTz, while query had timezone ${mainQueryParams.queryTimezone}"
                        } else {
                            "derived table has timezone $aggTableTz, while query has no query timezone (it is running in the db timezone)"
                        }
                    }
                    else -> {
                        "derived table did not have timezone set, while query had timezone ${mainQueryParams.queryTimezone}"
                    }
                }
                return "query contains time based fields ${lazyTzFields.value.joinToString(", ")} and $msg"
            }
        }
        return null
    }

    /**
     * Builds one entry per usable or rejected aggregate table. Null tables and tables with errors
     * are left out, and so is a trigger table outside dev mode whose existence is not expected.
     */
    private fun materializations(
        preprocessor: Preprocessor,
        parsedParams: SmartQueryParams,
        internalParams: QueryInternalParameters,
        activeFieldMap: Map<String, ActiveField>,
    ): List<Pair<LookmlObjectTypes.Materialization, DerivedTable>> {
        // Dialects without CREATE TABLE AS SELECT get no materializations at all.
        return if (!htDialect.supportsCreateTableAsSelect()) {
            emptyList()
        } else {
            // Filters bound in any required derived table are collected once and shared by every
            // aggregate table's check.
            val filtersBoundInRequiredDerivedTables =
                preprocessor.requiredDerivedTables.values.flatMap {
                    it.boundFilters() ?: emptyList()
                }.toSet()
            aggregateTableNames.mapNotNull { atName ->
                val dt = model.provideTable(atName, this, preprocessor.liquidRenderer, parsedParams, internalParams)
                if (dt != null && dt !is TableWithErrors) {
                    if (dt is DerivedTable) {
                        val request = dt.toWriterRequest()
                        val fixedUpRequest = request?.copy(sorts = emptyList())
                        val usagePreventingError = findAnyMaterializationError(dt, fixedUpRequest, parsedParams, activeFieldMap, filtersBoundInRequiredDerivedTables)
                        // Gives a per-call name: "at", the first 8 characters of a random UUID,
                        // "_", then the table name.
                        val tmpName = "at" + UUID.randomUUID().toString().take(8) + "_" + atName
                        when {
                            // A rejected table is still returned, with a null request and the
                            // reason, instead of being dropped.
                            usagePreventingError != null ->
                                LookmlObjectTypes.Materialization(tmpName, null, atName, devMode, usagePreventingError) to dt
                            !devMode && dt.isTrigger && !dt.expectExistence() -> null
                            else -> {
                                // Reaching here with no request contradicts the null check inside
                                // findAnyMaterializationError, so it is asserted.
                                if (fixedUpRequest == null) throw AssertionError("Should produce a request unless we had a fatal error")
                                // Aggregate, grouped and condition fields are activated on the
                                // preprocessor, and only for tables that passed every check.
                                fixedUpRequest.aggregateFields.forEach { preprocessor.activateField(it) }
                                fixedUpRequest.groupedFields.forEach { preprocessor.activateField(it) }
                                fixedUpRequest.conditionDefs.keys.forEach { preprocessor.activateField(it) }
                                LookmlObjectTypes.Materialization(tmpName, fixedUpRequest, atName, devMode) to dt
                            }
                        }
                    } else {
                        // Any provided aggregate table that is not a DerivedTable is an internal
                        // error.
                        throw AssertionError("Materializatoins should always be derived tables.")
                    }
                } else {
                    // Mapping to null makes mapNotNull leave these tables out of the list.
                    null
                }
            }
        }
    }
}
