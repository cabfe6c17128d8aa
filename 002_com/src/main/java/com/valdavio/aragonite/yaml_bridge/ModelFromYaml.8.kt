/*
 * ModelFromYaml implements Model over a parsed YAML list and a model name, and its inner
 * ExploreDef turns one explore's YAML map into ExploreProperties. ExploreDef reads keys through a
 * ParamsChecker wrapper, casts each value to the expected type and falls back to null, false or an
 * empty collection when a key is missing or has another type. Problems are recorded in a
 * per-explore LookmlErrorCollectorImpl. Kotlin runs property initializers and the init block in
 * declaration order, so persistWith and fileAndLineNum must be declared above the init block that
 * reads them.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField

class ModelFromYaml(
    private val yamlDef: List<Any>,
    private val name: String
) : Model {

    // Reads an explore's YAML definition and exposes its settings as properties.
    inner class ExploreDef(
        yamlDef: Map<*, *>,
        exploreName: String
    ) : YamlEntity(yamlDef), ExploreProperties {

        /**
         * Declared first so that the init block and lookmlDuration can record issues for this
         * explore.
         */
        override val errorCollector = LookmlErrorCollectorImpl(exploreName = exploreName)
        private val yamlDefWrapped = ParamsChecker(yamlDef)
        override val sqlTableName: String? = yamlDefWrapped["sql_table_name"] as? String
        /**
         * Entries are keyed by their aggregate_table name, and toMap keeps the last entry when two
         * share a name. An entry without aggregate_table throws, because its value is cast to a
         * non-null String.
         */
        override val aggregateTableDefs: Map<String, Map<String, Any?>> =
            (yamlDefWrapped["aggregate_tables"] as? List<Map<String, Any?>>)
                ?.map { (it["aggregate_table"] as String) to it }
                ?.toMap()
                ?: emptyMap()
        override val fields: Any? = yamlDefWrapped["fields"]
        override val sqlPreamble: String? = yamlDefWrapped["sql_preamble"] as? String
        private val from: String? = yamlDefWrapped["from"] as? String
        private val view: String? = yamlDefWrapped["view"] as? String
        /**
         * A missing explore key gives the text "null" rather than null, because null.toString()
         * returns "null".
         */
        override val name: String = yamlDefWrapped["explore"].toString()
        override val symmetricAggregates: Boolean? =
            yamlDefWrapped["symmetric_aggregates"] as? Boolean
        /**
         * from wins over view, and view wins over the explore name. For example, from: orders_base
         * with view: orders gives orders_base.
         */
        override val viewName: String = (from ?: view ?: name)

        override val cancelGroupingFields: Set<String> =
            (yamlDefWrapped["cancel_grouping_fields"] as? List<String>)?.toSet()
                ?: emptySet()
        /**
         * Non-string items are converted with toString, so a tag of 42 becomes "42".
         */
        override val tags: List<String> = (yamlDefWrapped["tags"] as? List<*>)
            ?.map { it.toString() }
            ?: emptyList()
        override val sqlAlwaysWhere: String? = yamlDefWrapped["sql_always_where"] as? String
        override val sqlAlwaysHaving: String? = yamlDefWrapped["sql_always_having"] as? String
        override val alwaysJoin: List<String> =
            (yamlDefWrapped["always_join"] as? List<String>)
                ?: emptyList()
        /**
         * Keys for which isInternalParam is true are dropped, and the remaining values are
         * stringified, so 5 becomes "5". The property stays null when always_filter is absent.
         */
        override val alwaysFilter: Map<String, String>? =
            (yamlDefWrapped["always_filter"] as? Map<String, Any?>)
                ?.filterKeys { !isInternalParam(it) }
                ?.mapValues { it.value.toString() }
        override val caseSensitive: Boolean? = yamlDefWrapped["case_sensitive"] as? Boolean

        override val persistWith: String? = yamlDefWrapped["persist_with"] as? String

        val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber =
            fileAndLineNumFromParams(yamlDefWrapped)

        /**
         * The unless entry becomes a list of strings and every other non-internal key becomes a
         * filter. For example, {a: 1, unless: [b]} gives filters {a: "1"} and unless ["b"].
         */
        override val conditionallyFilter: ExploreProperties.ConditionallyFilter? =
            (yamlDefWrapped["conditionally_filter"] as? Map<String, Any?>)
                ?.filterKeys { !isInternalParam(it) }
                ?.let { raw ->
                    ExploreProperties.ConditionallyFilter(
                        filters = raw.minus("unless").mapValues { it.value.toString() },
                        unless = (raw["unless"] as? List<*>)?.map { it.toString() }
                            ?: emptyList()
                    )
                }

        /**
         * Each field is qualified with the explore name through LookmlExplore.qualifiedName, while
         * a missing field stays null. Each item records its own file and line position.
         */
        override val accessFilters: List<Explore.AccessFilter> =
            ((yamlDefWrapped["access_filters"] as? List<Map<String, Any?>>) ?: emptyList())
                .map { item: Map<String, Any?> ->
                    val field = item["field"] as String?
                    Explore.AccessFilter(
                        field = field?.let {
                            LookmlExplore.qualifiedName(
                                it,
                                exploreName
                            )
                        },
                        userAttribute = item["user_attribute"] as String?,
                        fileAndLineNumber = fileAndLineNumFromParams(item)
                    )
                }

        /**
         * Assigned in the init block, not inline, because its parsing needs the error collector
         * and source position.
         */
        override val persistFor: Int?

        init {
            val persistForRaw = yamlDefWrapped["persist_for"] as? String
            // Setting both persist_for and persist_with only adds a warning, and persistFor is
            // still parsed below.
            if (persistForRaw != null && persistWith != null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.PERSIST_WITH_AND_PERSIST_FOR_EXPLORE_WARNING,
                    fileAndLineNum
                )
            }
            persistFor =
                lookmlDuration(
                    persistForRaw,
                    errorCollector,
                    fileAndLineNum
                )
        }

        /**
         * Entries that are not maps are skipped, and a missing joins key yields an empty list.
         */
        val joins: List<Map<*, *>> =
            (yamlDefWrapped["joins"] as? List<*>)
                ?.mapNotNull { it as? Map<*, *> }
                ?: emptyList()

        val lookmlQueries: List<Map<*, *>> =
            (yamlDefWrapped["queries"] as? List<*>)
                ?.mapNotNull { it as? Map<*, *> }
                ?: emptyList()

        /**
         * Unlike alwaysJoin, this stays null when absent, so "not set" can be told apart from an
         * empty list.
         */
        override val requiredAccessGrants: List<String>? =
            yamlDefWrapped["required_access_grants"] as? List<String>

        /**
         * When localizedStringParam gives null, the label falls back to a titleized explore name.
         */
        override val label: LocalizableString =
            localizedStringParam(yamlDefWrapped["label"])
                ?: LookmlField.titleizeWithLocalizability(exploreName)

        override val viewLabel: LocalizableString? =
            localizedStringParam(yamlDefWrapped["view_label"])

        override val description: LocalizableString? =
            localizedStringParam(yamlDefWrapped["description"])

        override val groupLabel: LocalizableString? =
            localizedStringParam(yamlDefWrapped["group_label"])

        /**
         * Non-boolean values, such as the string "yes", yield false.
         */
        override val hidden: Boolean =
            yamlDefWrapped["hidden"] as? Boolean ?: false
    }
}
