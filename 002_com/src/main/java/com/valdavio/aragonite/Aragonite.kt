/*
 * Entry-point object that holds the view contract, a QueryParams view over a raw request map,
 * fixed default parameter and settings objects, Liquid regexes, a renderer factory and a
 * query-to-URL encoder. QueryParamsFromRaw reads the map again on every property access, so
 * nothing is cached and later changes to the map show through. createLiquidRenderer wires one
 * explore, one params object, one error collector and one preprocessor into a renderer.
 * queryParamsToUrlParams goes the other way and turns params into an explore URL query string.
 */
package com.valdavio.aragonite

import com.valdavio.algebra.Request
import com.valdavio.aragonite.interfaces.DistilledForAlgebra
import com.valdavio.aragonite.interfaces.ExtendedQueryParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.interfaces.Settings
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.aragonite.prepare.LookmlLiquidRenderer
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.lookml_common.LookmlObjectTypes
import java.net.URLEncoder

/**
 * The library's entry points and shared values: the view contract that base views, joins and
 * active joins share, query params read from a raw request map, and the Liquid helpers.
 */
object Aragonite {

    /** What an explore needs from a view, whether it is the base view or joined under an alias. */
    interface ViewLike : ReferencingObject {
        /**
         * Maps each field name this view exposes to its field.
         */
        val fieldMap: Map<String, LookmlField>
        val sqlTableName: String
        /** The name of the view definition this one was made from, whatever its alias. */
        val basedOnViewName: String
        val fieldsIncludeExcludeList: List<String>?
        val primaryKey: LookmlField?
        val requiredAccessGrants: List<String>?
        val suggestionsDisabled: Boolean
    }

    /** What the SQL writer needs for one totals context. */
    data class SimpleAlgebraPayload(
        override val request: Request,
        override val distilledExplore: LookmlObjectTypes.Explore,
        override val tooBigFieldSqls: Map<String, String>,
    ) : DistilledForAlgebra

    /**
     * Query params over the raw request map, keyed by the snake_case form of each property
     * ("fields", "filters", "sorts", "limit", "row_total", ...). A sort is "view.field" or
     * "view.field desc"; a missing limit is -1, unlimited.
     */
    class QueryParamsFromRaw(private val raw: Map<String, Any?>) : QueryParams {
        /**
         * A comma string, a list or any other single value is accepted. "a, b,,c" gives [a, b, c],
         * a list drops its nulls but keeps empty strings, and the number 5 gives ["5"].
         */
        private fun strings(key: String): List<String> = when (val v = raw[key]) {
            null -> emptyList()
            is String -> v.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            is List<*> -> v.filterNotNull().map { it.toString() }
            else -> listOf(v.toString())
        }

        /**
         * Null only when the key is absent or maps to null, and any other value becomes its
         * toString.
         */
        private fun string(key: String): String? = raw[key]?.toString()

        /**
         * Absent, null or non-integer values all give -1, so "10" and 10 both give 10, while "ten"
         * gives -1, the same as no limit.
         */
        private fun int(key: String): Int = raw[key]?.toString()?.toIntOrNull() ?: -1

        /**
         * Only text equal to "true", ignoring case, gives true, and anything else or an absent key
         * gives false.
         */
        private fun bool(key: String): Boolean = raw[key]?.toString()?.toBoolean() ?: false

        /**
         * Splits on whitespace: "view.f DESC" gives a descending sort, while "view.f asc" or a
         * bare "view.f" gives ascending, since a missing second word compares null with desc.
         * Words after the second are ignored.
         */
        private fun sorts(key: String): List<QueryParams.Sort> = strings(key).map {
            val parts = it.split(Regex("\\s+"))
            QueryParams.Sort(parts[0], parts.getOrNull(1).equals("desc", ignoreCase = true))
        }

        /**
         * Only a map value is read, and anything else or an absent key gives an empty map. Entries
         * with a null key or value are dropped, and the rest are turned into strings.
         */
        private fun stringMap(key: String): Map<String, String> =
            (raw[key] as? Map<*, *>).orEmpty().entries
                .filter { it.key != null && it.value != null }
                .associate { it.key.toString() to it.value.toString() }

        override val total get() = bool("total")
        /**
         * valueOf on the upper-cased text throws IllegalArgumentException for an unknown kind, and
         * an absent key gives null.
         */
        override val rowTotal get() = string("row_total")?.let { QueryParams.RowTotalKind.valueOf(it.uppercase()) }
        override val fillFields get() = strings("fill_fields")
        override val pivots get() = strings("pivots")
        override val fields get() = strings("fields")
        override val sorts get() = sorts("sorts")
        override val limit get() = int("limit")
        override val columnLimit get() = int("column_limit")
        override val filters get() = stringMap("filters")
        override val queryTimezone get() = string("query_timezone")
        override val fieldAliases get() = stringMap("field_aliases")
        override val subtotals get() = strings("subtotals")
        override val dynamicFields get() = string("dynamic_fields")
        override val filterExpression get() = string("filter_expression")
        override val pivotSorts get() = sorts("pivot_sorts")
        override val allowLargeResults get() = bool("allow_large_results")
        /**
         * An absent key gives NO, and unknown text throws, as it does for row_total.
         */
        override val rebuildPdts get() =
            string("rebuild_pdts")?.let { QueryParams.RebuildPdts.valueOf(it.uppercase()) } ?: QueryParams.RebuildPdts.NO
        /**
         * Unlike the other flags, cache defaults to true when the key is absent.
         */
        override val cache get() = raw["cache"]?.toString()?.toBoolean() ?: true

        // Dynamic fields are parsed when the query is prepared, not here.
        override fun getDynamicField(fieldName: String): Field? = null

        /**
         * The totals context is not consulted, so a field listed in fields counts as selected in
         * every context, and fields is parsed again on each call.
         */
        override fun fieldIsSelected(fieldName: String, totalsContext: QueryParams.TotalsContext) = fieldName in fields

        /**
         * The filter key must equal the field name exactly.
         */
        override fun fieldIsFiltered(fieldName: String) = filters.containsKey(fieldName)

        /**
         * Null values are dropped so that the result fits Map<String, Any>.
         */
        override fun asMap(): Map<String, Any> =
            raw.entries.filter { it.value != null }.associate { it.key to it.value!! }
    }

    /** No user attributes, materializations used, database time zone. */
    val defaultInternalParameters: QueryInternalParameters = object : QueryInternalParameters {
        override val backwardsCompatExploreSourceNdtBehavior = false
        override val ndtRequiringChain: List<String> = emptyList()
        override val useMaterializations = true
        override val userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo> = emptyMap()
        override val jvmExport = false
        override val userTimezone: String? = null
        override val overrideQueryTimezone: String? = null
        override val overrideNowEpochSeconds: Long? = null
    }

    /** Settings of a model whose caller gives none: database time zone, no temp schema. */
    val defaultSettings: Settings = object : Settings {
        override val timezone: String? = null
        override val allowUserTimezones = false
        override val tmpSchema: String? = null
        override val connection = ""
        override val databaseName: String? = null
        override val schemaName: String? = null
        override val actionUrlWhitelist: List<String>? = null
    }

    /** Liquid output or tags; text without them is used as it is. */
    val LIQUID_REGEX = Regex("""\{\{|\{%""")

    /** `{{ _user_attributes['name'] }}` or `{{ _user_attributes.name }}`: group 1 or 2 is the name. */
    val USER_ATTRIBUTE_LIQUID_REGEX =
        Regex("""\{\{\s*_user_attributes(?:\[\s*['"](\w+)['"]\s*]|\.(\w+))\s*}}""")

    /** A Liquid renderer for an explore of the model, with params from the raw request map. */
    fun createLiquidRenderer(
        model: Model,
        exploreName: String,
        queryParams: Map<String, Any?>,
        internalParams: QueryInternalParameters,
    ): LiquidHandler {
        // The cast requires the model's explore to be a LookmlExplore, and any other type throws
        // ClassCastException here.
        val explore = model.explore(exploreName, model.isDevMode) as LookmlExplore
        val params = QueryParamsFromRaw(queryParams)
        val errorCollector = LookmlErrorCollectorImpl()
        // As in sqlTableName: no join is activated here, so only the base view is marked as outer-joined.
        val preprocessor = Preprocessor(explore, params, internalParams, errorCollector)
        preprocessor.setOuterJoins(setOf(explore.baseView.name))
        return LookmlLiquidRenderer(explore, params, internalParams, errorCollector, preprocessor)
    }

    /** The query as URL parameters, as an explore URL takes them (`fields=...&f[view.field]=...`). */
    fun queryParamsToUrlParams(params: ExtendedQueryParams): String {
        // Encodes as UTF-8 form data, so spaces become + and brackets are percent-encoded:
        // f[view.a] is sent as f%5Bview.a%5D.
        fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)
        val parts = mutableListOf<Pair<String, String>>()
        if (params.fields.isNotEmpty()) parts += "fields" to params.fields.joinToString(",")
        if (params.pivots.isNotEmpty()) parts += "pivots" to params.pivots.joinToString(",")
        if (params.fillFields.isNotEmpty()) parts += "fill_fields" to params.fillFields.joinToString(",")
        // One f[field] pair is added per filter, in the filter map's iteration order.
        params.filters.forEach { (field, value) -> parts += "f[$field]" to value }
        if (params.sorts.isNotEmpty()) {
            parts += "sorts" to params.sorts.joinToString(",") { if (it.isDesc) "${it.field} desc" else it.field }
        }
        // -1 is the unlimited value that QueryParamsFromRaw reads back for a missing limit, so it
        // is left out, while a limit of 500 gives limit=500 and reads back as 500.
        if (params.limit != -1) parts += "limit" to params.limit.toString()
        if (params.columnLimit != -1) parts += "column_limit" to params.columnLimit.toString()
        if (params.total) parts += "total" to "true"
        // The enum name is lower-cased here, and QueryParamsFromRaw upper-cases it again before
        // valueOf.
        params.rowTotal?.let { parts += "row_total" to it.name.lowercase() }
        params.queryTimezone?.let { parts += "query_timezone" to it }
        params.filterExpression?.let { parts += "filter_expression" to it }
        params.dynamicFields?.let { parts += "dynamic_fields" to it }
        // Keys and values are both encoded, and params with nothing set give an empty string.
        return parts.joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
    }
}
