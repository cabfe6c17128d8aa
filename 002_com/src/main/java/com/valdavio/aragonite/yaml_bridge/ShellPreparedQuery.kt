/*
 * Stands in as a PreparedQuery that produces no SQL and selects no fields: each SQL method returns
 * an empty string, the field lists, sorts and table maps are empty, and issues come from the
 * collector handed in at construction. The added params and the liquid renderer throw
 * AssertionError when read, so no caller may read them on this object. The base QueryParams
 * members are delegated to a QueryParamsFromRaw built from an empty map.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.algebra.Request
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.DistilledForAlgebra
import com.valdavio.aragonite.interfaces.ExtendedQueryParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.PreparedQuery
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * The collector is the only source of issues and is converted on each call to issues.
 */
class ShellPreparedQuery(private val noOpCollector: LookmlErrorCollectorImpl) :
    PreparedQuery {
    override val derivedTableMap: Map<String, DerivedTable> = mapOf<String, DerivedTable>()

    override val distilledForAlgebra: DistilledForAlgebra =
        object : DistilledForAlgebra {
            override val request: Request = Request("", "")
            // The explore still holds one view, built from empty strings and an empty list, rather
            // than an empty view list.
            override val distilledExplore =
                LookmlObjectTypes.Explore(listOf(LookmlObjectTypes.View("", "", listOf())), listOf(), "")

            override val tooBigFieldSqls = mapOf<String, String>()
        }

    override val queryParams: ExtendedQueryParams =
        object : ExtendedQueryParams, QueryParams by Aragonite.QueryParamsFromRaw(mapOf()) {
            override val addedParams: AddedParams
                get() = throw AssertionError("don't ask for added params on stub DNE view query")
            override val aggregateFields = listOf<String>()
            override val aggregateVisibleFields = listOf<String>()
            // Nothing counts as selected or visible, so both checks return false for any name.
            override fun fieldIsSelected(fieldName: String): Boolean {
                return false
            }

            override fun fieldIsVisible(fieldName: String): Boolean {
                return false
            }

            // Sort names pass through unchanged because there are no fields to resolve them
            // against.
            override fun resolveSortField(fieldName: String): String {
                return fieldName
            }

            override val groupFields = listOf<String>()
            override val groupVisibleFields = listOf<String>()
            override val pivotVisibleFields = listOf<String>()
            // Declared nullable but set to an empty list, so readers get no subtotal sets rather
            // than null.
            override val subtotalFieldSets: List<List<String>>? = listOf<List<String>>()
            override val tableCalcSorts = listOf<QueryParams.Sort>()
            override val resultSorts = listOf<QueryParams.Sort>()
            override val dynamicFieldMap = mapOf<String, Field>()
            override val tableCalcDefinitions = listOf<Map<String, Any>>()
            override val totalQueryRequired = false
            override val requiresTotalPrefetchForColumns = false
        }

    override fun mainSql(): String {
        return ""
    }

    /**
     * Returns an empty string rather than null, although the type allows null; the other optional
     * SQL methods below do the same.
     */
    override fun totalsSql(): String? {
        return ""
    }

    override fun rowTotalsSql(): String? {
        return ""
    }

    override fun grandTotalsSql(): String? {
        return ""
    }

    override fun extentsSql(): String? {
        return ""
    }

    /**
     * withSqlGen has no effect here; the result depends only on the constructor's collector.
     */
    override fun issues(withSqlGen: Boolean): LookmlErrorCollector.UpstreamLookmlErrors {
        return noOpCollector.toUpstreamErrors()
    }

    override fun userAttributesUsedContingently(inSqlOnly: Boolean): Map<String, String> {
        return mapOf<String, String>()
    }

    override val usesDistinctPercentiles = false
    override val liquidRenderer: LiquidHandler
        get() {
            throw AssertionError("should never call liquidRenderer on shell query")
        }

    /**
     * Reports that no aggregate-aware optimization applies, which matches the empty map from
     * aggregateTablesUsed.
     */
    override fun optimizedWithAggAwareness(): PreparedQuery.OptimizedWithAggAwareness {
        return PreparedQuery.OptimizedWithAggAwareness.NO_TNDTS_AVAILABLE
    }

    override fun aggregateTablesUsed(): Map<String, DerivedTable> {
        return mapOf<String, DerivedTable>()
    }
}
