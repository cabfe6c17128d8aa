/*
 * Models one explore for SQL generation: an injected constructor builds it from an OpenAPI explore
 * and its project, turning an `Etc/GMT` connection timezone into a `GMT` offset string. The
 * tables, fields and views are worked out lazily from the base view and the joins.
 * `makeExploreForSqlWriter` routes each active field into a writer field under its owning view, or
 * under a custom-fields view. It swaps long non-measure SQL for placeholders and returns the
 * placeholder mapping along with the writer explore. Two instances are equal when they share
 * `idInModel`.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.Aragonite.ViewLike
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.prepare.ActiveField
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlin.math.abs

class LookmlExplore(
    val name: String,
    private val fieldList: Map<String, LookmlField>,
    private val baseView: LookmlView,
    private val joins: List<LookmlJoin>,
    val model: Model,
    override val idInModel: Int,
    private val componentIds: Set<String>? = null,
    /**
     * The timezone that timestamps are stored in inside
     * this explore. Fields whose query timezone differs
     * from it are converted when the SQL is written.
     */
    private val dbTimezone: String?,
) : Explore, ExploreProperties {

    /**
     * Dagger's assisted factory calls this constructor. Fields are keyed by qualified name, and
     * the joins and timezone are taken from the project's namespace model.
     */
    @AssistedInject
    constructor(
        @Assisted openApiExplore: OpenApiExplore,
        @Assisted lookmlProject: LookmlProject,
    ): this(
        name = openApiExplore.name,
        fieldList = openApiExplore.fields.associate {
            it.qualifiedName() to LookmlField.of(lookmlProject, it)
        },
        baseView = LookmlView(openApiExplore),
        joins = openApiExplore.joins.map {
            LookmlJoin(
                openApiJoin = it,
                model = lookmlProject.namespace.model,
            )
        },
        model = lookmlProject.namespace.model,
        componentIds = openApiExplore.componentTableNames.toSet(),
        dbTimezone = lookmlProject.namespace.model.getDialect().connectionTimezone.let { origTzStr ->
            if (origTzStr.startsWith("Etc/GMT")) {
                // Signs in `Etc/GMT` zones run opposite to ordinary offsets, so the sign is
                // flipped. For example, "Etc/GMT+5" leaves "+5", which becomes 5.0 and then
                // "GMT-5.0". "Etc/GMT-3" becomes "GMT+3.0", and a bare "Etc/GMT" becomes "0" and
                // then "GMT+0.0".
                origTzStr.drop("Etc/GMT".length).ifEmpty { "0" }.toDouble().let { offset ->
                    if (offset > 0.0) {
                        "GMT-$offset"
                    } else {
                        "GMT+${abs(offset)}"
                    }
                }
            } else { origTzStr }
        },
        idInModel = openApiExplore.idInModel,
    )

    /**
     * Hashing uses only `idInModel`, which keeps it consistent with `equals`.
     */
    override fun hashCode(): Int = idInModel.hashCode()

    override fun equals(other: Any?): Boolean =
        this === other || (other is LookmlExplore && idInModel == other.idInModel)

    val tables: List<Aragonite.Table> by lazy {
        // Each join adds its own table fields plus the base view's. The base view's are added once
        // more, so it is present even when there are no joins. `distinctBy` keeps the first table
        // for each key.
        joins.map {
            (it.tableFields() + baseView.tableFields())
        }.plusElement(baseView.tableFields()).flatten().distinctBy {
            it.tableKey()
        }.filter {
            // This needs `componentIds` to be set, as the injected constructor always does. Only
            // tables whose key is listed there are kept.
            it.tableKey() in componentIds!!
        }
    }

    val allFields: List<Field> by lazy {
        // The fields come back in `fieldList`'s iteration order.
        fieldList.values.toList()
    }

    val views: List<ViewLike> by lazy {
        (
            listOf(baseView as ViewLike) + joins.flatMap {
                it.viewInfo.join.relationships.orEmpty().mapNotNull { rel ->
                    val viewLike = rel.join.maybeViewLike
                    if (viewLike == null) {
                        null
                    } else {
                        LookmlJoin.Relationship.of(
                            rel.join.maybeViewLike!!,
                            LookmlJoin.RelationshipInfo.of(
                                on = rel.on,
                                filters = rel.filters,
                                type = null,
                            ),
                            model = model,
                            explore = this,
                        )
                    }
                }
            }
            ).groupBy { it.name }.entries.map { it.value.first() }
    }

    val fieldMap: Map<String, LookmlField> by lazy {
        // Fields are keyed by name alone. If two views share a field name, `associateBy` keeps the
        // one that appears later.
        views.flatMap { it.allFields }.associateBy { it.name }
    }

    private val viewMap: Map<String, ViewLike> by lazy {
        views.associateBy { it.name }
    }
    private fun getView(name: String): ViewLike =
        viewMap.getOrElse(name) { error("Unknown view $name in ${baseView.name} ${joins.map { it.name }.joinToString(".") }") }

    private fun <T> joinsAndBaseReduce(
        start: T,
        action: (T, ViewLike) -> T,
    ): T =
        (listOf(baseView as ViewLike) + joins).fold(start, action)

    /**
     * Each view's collected fields are sorted into declaration order before the view is emitted.
     * Extra views are appended only when they have content: one for fields not backed by a
     * `LookmlField` and one for turtles.
     */
    private fun makeExploreForSqlWriter(
        activeFields: Map<String, ActiveField>,
        fieldAliases: Map<String, String>,
        materializations: List<LookmlObjectTypes.Materialization>,
        totalsContext: QueryParams.TotalsContext = QueryParams.TotalsContext.MAIN,
        lexpHandler: LexpHandler,
        errorCollector: LookmlErrorCollector,
        parsedParams: SmartQueryParams,
    ): AugmentedExploreInfoForCalcite {
        // Each base or join name maps to its view and a mutable bucket for writer fields. If names
        // repeat, `toMap` keeps the last entry.
        val qualifiedViews = (listOf(baseView as ViewLike) + joins).map {
            it.name to Pair(it, mutableListOf<LookmlObjectTypes.Field>())
        }.toMap()
        val customFields = mutableListOf<LookmlObjectTypes.Field>()
        // The map is keyed by the SQL text, and its insertion order matches the placeholder
        // numbering.
        val tooBigOfSqls = LinkedHashMap<String, String>()

        // Long SQL is swapped for a placeholder; the mapping travels with the explore.
        fun ensureSqlNotTooBig(sql: String): String {
            // SQL shorter than 1000 characters passes through unchanged. The first long SQL
            // becomes "@tooBigOfSqls1" and the next distinct one "@tooBigOfSqls2". Repeating the
            // same long SQL reuses its existing placeholder.
            if (sql.length < 1000) {
                return sql
            }
            return tooBigOfSqls.getOrPut(sql) { "@tooBigOfSqls${tooBigOfSqls.size + 1}" }
        }

        activeFields.values.toList().forEach { activeField ->
            val resolvedFieldType = activeField.contingentType() ?: activeField.baseField.type
            val approximate = (activeField.baseField as? LookmlField)?.approximate ?: false
            val sql = activeField.finalRenderedSqlForContext(totalsContext)
            val overrideSqlForSelect = if (activeField.baseField.dynamic) sql else null
            // Dynamic dimensions of type DATE_TIME or YESNO are written from `originalSql`
            // instead. Their rendered SQL is still sent as the select override on the line above.
            val finalSql = if (activeField.baseField.dynamic && !activeField.baseField.isMeasure) {
                when (activeField.baseField.type) {
                    LookmlFieldType.DATE_TIME, LookmlFieldType.YESNO ->
                        activeField.baseField.originalSql(this, errorCollector, lexpHandler, true)
                    else -> sql
                }
            } else {
                sql
            }
            val sqlAggregateCondition = activeField.finalRenderedSqlAggregateConditionForContext(
                activeField.sqlAggregateFilterCondition(parsedParams, lexpHandler),
                totalsContext,
            )
            val (writerType, aggType, dateType) =
                toWriterType(resolvedFieldType, activeField.baseField.isMeasure, approximate)
            // The writer gets both timezones only when the query timezone differs from the
            // database's. Otherwise both are null, so no conversion is written.
            val queryTimezoneDiffers = activeField.queryTimezone != dbTimezone
            val fieldForWriter = LookmlObjectTypes.Field(
                name = activeField.baseField.name,
                type = writerType,
                sql = if (activeField.baseField.isMeasure) finalSql else ensureSqlNotTooBig(finalSql),
                alias = fieldAliases[activeField.baseField.name],
                aggregateType = aggType,
                dateType = dateType,
                originalSql = if (approximate) {
                    activeField.finalRenderedSqlForContext(totalsContext)
                } else {
                    activeField.originalSqlForCalcite(totalsContext)
                },
                sqlAggregateCondition = sqlAggregateCondition,
                dbTimezone = if (queryTimezoneDiffers) dbTimezone else null,
                queryTimezone = if (activeField.queryTimezone != dbTimezone) activeField.queryTimezone else null,
                datatype = activeField.baseField.datatype,
                weekStartOffset = model.weekStartOffset,
                fiscalMonthOffset = model.fiscalMonthOffset,
                overrideSqlForSelect = overrideSqlForSelect,
                qualifiedDimGroupName = activeField.baseField.qualifiedDimGroupName,
                dynamicViewName = if (activeField.baseField.dynamic) activeField.baseField.viewName else null,
                sqlDistinctKey = activeField.sqlDistinctKey,
                precision = activeField.baseField.precision.toInt(),
                componentSqls = activeField.componentSqls,
            )
            if (activeField.baseField is LookmlField) {
                val view = (activeField.baseField as LookmlField).viewName
                // `getValue` throws `NoSuchElementException` if the field's view is neither the
                // base view nor a join.
                qualifiedViews.getValue(view).second.add(fieldForWriter)
            } else {
                customFields.add(fieldForWriter)
            }
        }

        val views = qualifiedViews.values.map { (viewLike, fields) ->
            // Fields keep their LookML declaration order; unknown ones go first.
            fields.sortBy { fieldMap[it.name]?.lookmlOrderIdx ?: -1.0 }
            LookmlObjectTypes.View(viewLike.name, viewLike.sqlTableName, fields)
        }.toMutableList()
        if (customFields.isNotEmpty()) {
            // The synthetic custom-fields view uses the same string as its name and as its table.
            views.add(LookmlObjectTypes.View("__looker_custom_fields", "__looker_custom_fields", customFields))
        }
        if (parsedParams.turtles.isNotEmpty()) {
            views.add(
                LookmlObjectTypes.View(
                    "__turtle_looks",
                    "__turtle_looks",
                    parsedParams.turtles.map { (name, turtle) ->
                        LookmlObjectTypes.Field(
                            name = name,
                            type = LookmlObjectTypes.Type.STRING,
                            sql = name,
                            alias = name.replace("::", "__"),
                            aggregateType = LookmlObjectTypes.AggregateType.TURTLE,
                            turtle = turtle,
                        )
                    },
                ),
            )
        }
        // Callers need `sqlMapping` to turn placeholders in the generated SQL back into their
        // original text.
        return AugmentedExploreInfoForCalcite(LookmlObjectTypes.Explore(views, materializations), tooBigOfSqls)
    }

    private class AugmentedExploreInfoForCalcite(
        val lookmlExploreForSqlWriter: LookmlObjectTypes.Explore,
        val sqlMapping: Map<String, String>,
    )

    /**
     * Dagger generates the implementation of this factory. Because both assisted parameters have
     * distinct types, they are matched to the constructor by type even though their order differs.
     */
    @AssistedFactory
    interface Factory {
        fun create(
            lookmlProject: LookmlProject,
            openApiExplore: OpenApiExplore,
        ): LookmlExplore
    }

    companion object {
        /**
         * This returns the text before the first dot: "orders.id" gives "orders", and a name with
         * no dot is returned whole.
         */
        fun getViewName(qualifiedFieldName: String): String =
            qualifiedFieldName.substringBefore('.')

        /**
         * This returns the text after the first dot: "a.b.c" gives "b.c", and a name with no dot
         * is returned whole.
         */
        fun getLocalName(qualifiedFieldName: String): String =
            qualifiedFieldName.substringAfter('.')

        fun getQualifiedName(exploreName: String, localFieldName: String): String =
            "$exploreName.$localFieldName"

        private fun LookmlObjectTypes.Field.qualify(viewName: String): LookmlObjectTypes.Field {
            // Names that already contain a dot are returned as they are. Any other name gets a
            // copy carrying a BigQuery-style name built from the view and its local name.
            if ("." in name) {
                return this
            }
            return copy(
                bqName = QualifiedBqObjectName(
                    viewName = viewName,
                    tableName = null,
                    localName = this@qualify.name,
                ),
            )
        }

        /**
         * This pairs a value with a flag recording whether it was edited.
         */
        private data class TrackedValue<out T>(
            val value: T,
            val edited: Boolean,
        )

        /**
         * This lets a string be called with a handler, so `"x"(handler)` is the same as
         * `handler("x")`.
         */
        private operator fun String.invoke(lexpHandler: LexpHandler): String =
            lexpHandler(this)
    }
}
