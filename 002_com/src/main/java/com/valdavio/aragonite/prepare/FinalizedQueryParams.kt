/*
 * Wraps a SmartQueryParams and resolves the group, aggregate, visible and subtotal field lists
 * through a Preprocessor once at construction, delegating the other QueryParams members to the
 * wrapped instance. Added params are rebuilt so that the extra contingent distinct aggregates are
 * merged in. The selected-field and visible-field checks build their lookup sets lazily. The
 * total-query flags combine the wrapped total flag, the pivots, the limit and whether the dialect
 * sorts pivots in the database.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.ExtendedQueryParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.dialects.HTDialect

class FinalizedQueryParams(
        internal val smartQueryParams: SmartQueryParams,
        preprocessor: Preprocessor,
        override val fieldAliases: Map<String, String>,
        private val internalParameters: QueryInternalParameters,
        private val htDialect: HTDialect,
        contingentDistinctAggregates: Collection<String>):
        ExtendedQueryParams, QueryParams by smartQueryParams {
    override val aggregateVisibleFields =
            smartQueryParams.aggregateFields(preprocessor, visibleOnly = true)

    override val groupVisibleFields: List<String>

    init {
        val ungroupedFields = smartQueryParams.ungroupedFields(preprocessor, visibleOnly = true)
        // Visible ungrouped fields take precedence; the visible grouped fields are used only when
        // there are no ungrouped ones.
        groupVisibleFields = ungroupedFields.ifEmpty { smartQueryParams.groupedFields(preprocessor, visibleOnly = true) }
    }

    override val pivotVisibleFields: List<String>
        get() = smartQueryParams.pivotVisibleFields

    // Merges the extra contingent distinct aggregates into the wrapped params; everything else is delegated
    override val addedParams = object : AddedParams by smartQueryParams.addedParams {
        // Converting to a set drops names that appear in both collections.
        override val contingentDistinctAggregates =
                (smartQueryParams.addedParams.contingentDistinctAggregates + contingentDistinctAggregates).toSet()

        override val timezone = smartQueryParams.addedParams.timezone
    }

    override val groupFields = smartQueryParams.groupedFields(preprocessor)

    override val aggregateFields = smartQueryParams.aggregateFields(preprocessor)

    override val subtotalFieldSets = smartQueryParams.subtotalFieldSets()

    override val tableCalcDefinitions = smartQueryParams.tableCalcDefinitions

    override val dynamicFieldMap: Map<String, Field>
        get() = smartQueryParams.dynamicFieldMap

    override val tableCalcSorts: List<QueryParams.Sort>
        get() = smartQueryParams.tableCalcSorts

    override val resultSorts: List<QueryParams.Sort>
        get() = smartQueryParams.resultSorts

    /**
     * Built from the delegated fields on first use, so a fieldIsSelected lookup after that only
     * checks the set.
     */
    private val fieldsSet by lazy { fields.toSet() }

    override fun fieldIsSelected(fieldName: String) = fieldsSet.contains(fieldName)

    private val visibleFieldSet: Set<String> by lazy {
        // Combines the aggregate, pivot and group visible names, with duplicates collapsed, for
        // fieldIsVisible.
        LinkedHashSet<String>().also { fSet ->
            fSet.addAll(aggregateVisibleFields)
            fSet.addAll(pivotVisibleFields)
            fSet.addAll(groupVisibleFields)
        }
    }

    override fun fieldIsVisible(fieldName: String): Boolean =
            visibleFieldSet.contains(fieldName)

    override fun resolveSortField(fieldName: String) = smartQueryParams.resolveSortField(fieldName)

    override fun asMap(): Map<String, Any> = smartQueryParams.asMap()

    override fun fieldIsFiltered(fieldName: String) = smartQueryParams.fieldIsFiltered(fieldName)

    override fun fieldIsSelected(fieldName: String, totalsContext: QueryParams.TotalsContext) = smartQueryParams.fieldIsSelected(fieldName, totalsContext)

    override fun getDynamicField(fieldName: String) = smartQueryParams.getDynamicField(fieldName)

    private val avoidStreamToSaveAQuery: Boolean
        get() = if (internalParameters.jvmExport) {
            // Disabled for jvm exports
            false
        } else {
            // Example: not total, with pivots the dialect sorts in the database and a limit of
            // 500, this gives true; a limit of -1 or 6000 gives false.
            !total && requiresTotalPrefetchForColumns && limit != -1 && limit <= MAX_UNSTREAMED_LIMIT
        }

    /**
     * A requested total with no aggregate fields is reported as no total.
     */
    override val total: Boolean
        get() = smartQueryParams.total && aggregateFields.isNotEmpty()

    /**
     * && binds tighter than ||. With pivots and a limit of 500 outside a JVM export, this is false
     * unless total is set; in a JVM export it is true.
     */
    override val totalQueryRequired: Boolean
        get() = total || requiresTotalPrefetchForColumns && avoidStreamToSaveAQuery.not()

    override val requiresTotalPrefetchForColumns: Boolean
        get() = pivots.isNotEmpty() && htDialect.sortsPivotsInDb()

    companion object {
        // The bound is inclusive: a limit of 5000 qualifies, but 5001 does not.
        const val MAX_UNSTREAMED_LIMIT = 5000
    }
}
