/*
 * Holds one query request as an immutable data class parsed from JSON: base view, field lists,
 * filters, sorts, pivots and joins. Derived values are computed on demand. The fields set merges
 * the field lists, and lazy properties put the joins in order so that each follows the views its
 * sql_on references. From that order, the active view names are the base view plus the joined
 * views whose on flag is set. The companion also builds a separate snake_case ObjectMapper.
 */
package com.valdavio.algebra

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.google.common.collect.ImmutableMap
import com.google.common.collect.ImmutableSet
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils

data class Request(
    val tableName: String,
    val baseView: String,
    val limit: Int? = null,
    val sqlPreamble: String? = null,
    val sqlAlwaysWhere: String? = null,
    val filterExpression: String? = null,
    val sqlAlwaysHaving: String? = null,
    val forNdt: Boolean = false,
    val ungroupedFields: List<String> = listOf(),
    val groupedFields: List<String> = listOf(),
    val aggregateFields: List<String> = listOf(),
    val conditionDefs: Map<String, LookmlObjectTypes.ConditionDef> = mapOf(),
    val filterFields: List<String> = listOf(),
    val resultsSortFields: List<LookmlObjectTypes.SortField> = listOf(),
    val pivotFields: List<String> = listOf(),
    val pivotSortFields: List<LookmlObjectTypes.SortField>? = null,
    val joins: List<LookmlObjectTypes.Join> = listOf(),
    val dontParseSql: Boolean = false,
    val subtotalFieldSets: List<List<String>>? = null,
    val explicitSelectAliases: Map<String, String>? = null,
    val aggregatesWithContingentTypes: Map<String, ContingentAggregateInfo> = mapOf(),
    val backwardsCompatExploreSourceNdtBehavior: Boolean = false,
    val accessFilterConditions: Map<String, List<LookmlObjectTypes.ConditionDef>> = mapOf()
) {
    companion object {
        /**
         * Parsing uses LookmlObjectTypes.jsonObjectMapper, so the naming and deserializer settings
         * of objectMapper below play no part here.
         */
        fun fromJson(s: String): Request {
            return LookmlObjectTypes.jsonObjectMapper.readValue(s, jacksonTypeRef<Request>())
        }

        /**
         * Builds an [ObjectMapper] with the Kotlin module, an [ImmutableMap] deserializer and snake_case
         * property naming.
         */
        fun objectMapper(): ObjectMapper {
            val module = SimpleModule("foobar")
            module.setDeserializerModifier(object : BeanDeserializerModifier() {})
            // Each JSON object is first read as a plain Map and then copied with
            // ImmutableMap.copyOf, which throws on null keys or values.
            module.addDeserializer(ImmutableMap::class.java, object : JsonDeserializer<ImmutableMap<*, *>>() {
                override fun deserialize(p: JsonParser, ctxt: DeserializationContext): ImmutableMap<*, *> =
                    ImmutableMap.copyOf(p.readValueAs(Map::class.java))
            })
            return ObjectMapper()
                .registerKotlinModule()
                .registerModule(module)
                .setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE)
        }
    }

    /**
     * Plain list concatenation with pivot fields first, so a field named in both lists appears
     * twice.
     */
    val fieldsToGroup = pivotFields + groupedFields

    fun fields(): Set<String> {
        // Kotlin assert only checks when JVM assertions are enabled; otherwise both lists are
        // merged without complaint.
        assert(!(ungroupedFields.isNotEmpty() && aggregateFields.isNotEmpty()), {"cannot have both ungroupedFields and aggregateFields"})
        // ImmutableSet keeps first-insertion order and drops repeats, e.g. ungrouped [a], pivot
        // [b], grouped [b, c] gives {a, b, c}.
        return ImmutableSet.builder<String>()
                .addAll(ungroupedFields)
                .addAll(pivotFields)
                .addAll(groupedFields)
                .addAll(aggregateFields)
                .build()
    }

    /**
     * Computed once, on first access, from the whole request.
     */
    internal val minFilterRange: Long by lazy { FilterTranslator.extractMinimalFilterRange(this) }

    private fun maskAggregateIrrelevantProperties() = this.copy(
            limit = null,
            forNdt = false,
            resultsSortFields = listOf(),
            dontParseSql = false,
            explicitSelectAliases = null,
            aggregatesWithContingentTypes = mapOf()
        )

    fun shouldNotParseSql(): Boolean = dontParseSql

    // Joins ordered so that every join comes after the joins it depends on.
    val dependencyOrderedJoins: List<LookmlObjectTypes.Join> by lazy {
        // Keyed by view name; if two joins share a view name, the later one replaces the earlier
        // in this map.
        val joinsToViews = joins.map { Pair(it.viewName, it) }.toMap()
        val checkedJoins = mutableSetOf<String>()
        val orderedJoins = mutableListOf<LookmlObjectTypes.Join>()
        fun addJoin(join: LookmlObjectTypes.Join) {
            // Marking the view before recursing ends cycles. Inside a cycle, the join reached
            // second is appended before the join that referenced it.
            if (!checkedJoins.contains(join.viewName)) {
                checkedJoins.add(join.viewName)
                // Dependencies are added depth-first before the current join. For joins [c, b]
                // where c's sql_on references b, this gives [b, c].
                join.sqlOn.computeDependentViews(onlyRelationships = true).forEach({ depViewName ->
                    addJoin(joinsToViews[depViewName] ?: throw TranslatorError("A join for '$depViewName' could not be found, yet a join with name '${join.viewName}' wants to depend on it"))
                })
                orderedJoins.add(join)
            }
        }
        // Joins with no dependency between them keep their input order.
        joins.forEach(::addJoin)
        orderedJoins
    }

    // The "active" view is the set of joined-in views whose `on` values are `true` _and_ the base view.
    val activeViewNames: List<String> by lazy {
        // Filtering after ordering keeps dependency order among active joins. An inactive join is
        // dropped even when an active join depends on it.
        val relevantJoins = dependencyOrderedJoins.filter { join -> join.on }
        listOf(baseView) + relevantJoins.map { join -> join.viewName }
    }

    /**
     * The views other than the base view that this sql_on refers to through `${view.field}`.
     * With onlyRelationships, references to a view's SQL_TABLE_NAME don't count.
     */
    private fun String?.computeDependentViews(onlyRelationships: Boolean): Iterable<String> {
        // A linked set drops repeated views and keeps first-seen order.
        val views = linkedSetOf<String>()
        // A null sql_on yields an empty result.
        if (this != null) LookmlUtils.parseLookerRefs(this, null) { ref, _ ->
            val (view, field) = if (ref.contains('.')) ref.split('.', limit = 2) else return@parseLookerRefs
            // The base view is excluded because it is always present without a join.
            if (view != baseView && !(onlyRelationships && field == "SQL_TABLE_NAME")) views.add(view)
        }
        return views
    }

    data class ContingentAggregateInfo(
        /** The aggregate type determined for the aggregate field */
        val aggregateType: LookmlObjectTypes.AggregateType?,
        /** The original sql of the field */
        val originalSql: String
    )
}
