/*
 * Wraps another QueryParams and forwards most of its settings to it, while supplying its own
 * filters along with an explore and an error collector. An inner AddedParams keeps mutable
 * filters, timezone and forced-total state. Once its flag is set, it renders the outer object's
 * pivot sorts and regular sorts as text. The companion helpers work out an explore's conditional
 * filters, turn a sort into a result sort field, and escape user attribute values for string
 * filters.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlObjectTypes
import kotlin.jvm.JvmStatic
import kotlin.text.Regex

/**
 * Every member except filters reads through to queryParams, so filters is the only value here that
 * can differ from the wrapped params.
 */
internal class SmartQueryParams(
    private val queryParams: QueryParams,
    val explore: LookmlExplore,
    val errorCollector: LookmlErrorCollector,
    override val filters: Map<String, String>
) : QueryParams {

    override val columnLimit: Int get() = queryParams.columnLimit

    override val filterExpression: String? get() = queryParams.filterExpression

    override val rebuildPdts: QueryParams.RebuildPdts get() = queryParams.rebuildPdts

    override val fieldAliases: Map<String, String> get() = queryParams.fieldAliases

    override val dynamicFields: String? get() = queryParams.dynamicFields

    override val limit: Int get() = queryParams.limit

    override val cache: Boolean get() = queryParams.cache

    /**
     * The map comes from the wrapped params alone, so the filters given to this class are not in
     * it.
     */
    override fun asMap(): Map<String, Any> = queryParams.asMap()

    private inner class SimpleAddedParams : AddedParams {
        override val sorts: List<String>
            get() {
                // Sorts stay empty until sortsModified is set; after that, pivot sorts come before
                // regular sorts.
                return if (sortsModified) {
                    (this@SmartQueryParams.pivotSorts + this@SmartQueryParams.sorts)
                        // Drop sorts on required fields that aren't directly in the query.
                        .filterNot { invisibleRequiredFieldsToRequiringField.containsKey(it.field) }
                        .map {
                            // For example, a descending sort on users.age gives "users.age desc",
                            // an ascending sort with pivotIndex 2 gives "users.age asc 2", and a
                            // plain ascending sort gives just "users.age".
                            listOf(
                                it.field,
                                when {
                                    it.isDesc -> "desc"
                                    // Ascending is written out only when a pivot index follows, so
                                    // the index is always the third token.
                                    it.pivotIndex != null -> "asc"
                                    else -> null
                                },
                                it.pivotIndex?.toString()
                            ).filterNotNull().joinToString(" ")
                        }
                } else {
                    emptyList()
                }
            }

        override var filters: Map<String, String> = emptyMap()

        // Writable backing for the read-only timezone property.
        var timezoneVar: String? = null

        override val timezone: String? get() = timezoneVar

        override val contingentDistinctAggregates: Collection<String>
            get() = emptyList()

        override var forcedTotal: Boolean = false

        // Gates the sorts getter: false means no sorts are reported at all.
        var sortsModified: Boolean = false
    }

    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        fun parseAndValidateConditionalFilters(
            explore: LookmlExplore,
            errorCollector: LookmlErrorCollector,
            filtersInQuery: Map<String, String> = emptyMap()
        ): Map<String, String>? {
            // Returns null when the explore has no conditionallyFilter or when the query cancels
            // it; otherwise returns qualified field names mapped to their filter values.
            return explore.conditionallyFilter?.let { conditionallyFilter ->
                val filtersCancelled = explore.expandFieldList(conditionallyFilter.unlessFields)
                    .any {
                        // An unless field cancels the filter only if it exists in the explore and
                        // the query filters on it; an unknown field is reported and does not
                        // cancel.
                        explore.getField(it)?.let { _ ->
                            filtersInQuery.containsKey(it)
                        } ?: run {
                            errorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.CONDITIONALLY_FILTER_UNKNOWN_FIELD,
                                explore.exploreFileAndLineNumber,
                                listOf(it)
                            )
                            false
                        }
                    } || conditionallyFilter.filterMap.any { (filteredFieldName, _) ->
                    filtersInQuery.containsKey(filteredFieldName) ||
                        filtersInQuery.containsKey(
                            LookmlExplore.qualifiedName(filteredFieldName, explore.baseView.name)
                        )
                }

                if (!filtersCancelled) {
                    // Each filtered field is qualified with the base view name before lookup; a
                    // field that can't be found is reported and left out of the result.
                    return conditionallyFilter.filterMap.mapNotNull { (filteredFieldName, filterVal) ->
                        val qualifiedFieldName = LookmlExplore.qualifiedName(
                            filteredFieldName,
                            explore.baseView.name
                        )
                        explore.getField(qualifiedFieldName)
                            ?.let {
                                qualifiedFieldName to filterVal
                            }
                            ?: run {
                                errorCollector.addIssueFromTemplate(
                                    LookmlErrorTemplate.CONDITIONALLY_FILTER_UNKNOWN_FIELD,
                                    explore.exploreFileAndLineNumber,
                                    listOf(qualifiedFieldName)
                                )
                                null
                            }
                    }.toMap()
                } else null
            }
        }

        /**
         * A missing pivot index becomes 0 in the result sort field.
         */
        fun sortToResultSortField(sort: QueryParams.Sort): LookmlObjectTypes.SortField {
            val direction = if (sort.isDesc) LookmlObjectTypes.Direction.DESC else LookmlObjectTypes.Direction.ASC
            return LookmlObjectTypes.SortField(sort.field, direction, sort.pivotIndex ?: 0)
        }

        /**
         * Escaping applies only to non-advanced filters on string-typed fields; for example "-a_b"
         * becomes "^-a^_b".
         */
        @JvmStatic
        fun escapeUserAttributeValueForFilter(
            filterVal: String,
            isAdvanced: Boolean,
            field: Field
        ): String =
            if (!isAdvanced && field.type.baseType == LookmlFieldBaseType.STRING) {
                // Escape for use in a non-advanced string filter: prefix each of
                // ^ _ % , " ' and a leading "-" with "^".
                Regex("""([\^_%,"']|^-)""").replace(filterVal, "^$1")
            } else {
                // Advanced filters and non-string fields keep the value unchanged.
                filterVal
            }
    }
}
