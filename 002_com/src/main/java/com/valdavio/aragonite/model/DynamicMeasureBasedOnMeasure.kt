/*
 * Wraps an existing measure field as a dynamic measure with its own name, labels, format and
 * precomputed SQL expression. Most other field properties and methods are forwarded to that base
 * field. Construction merges the caller's filters with the base field's filters through
 * combineFilters, which turns shared keys into an added filter expression so that both values
 * still apply. sql returns the stored expression, and requiredByDynamicField reports the given
 * dependency names plus every merged filter key, qualified by the base field's view.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector

class DynamicMeasureBasedOnMeasure(
    field: LookmlField,
    customName: String,
    override val label: LocalizableString,
    override val labelShort: LocalizableString,
    override val valueFormat: String?,
    filterExpression: String?,
    filters: Map<String, String>?,
    private val expression: String,
    private val requiredByDynamicFields: List<String>
) : DrillableField {
    private val basedOnField: LookmlField = field
    override val name: String = customName
    override val dynamic: Boolean = true
    override val isMeasure: Boolean = true
    /**
     * This value is read once at construction, unlike the delegated getters below, which query the
     * base field on every access.
     */
    override val sqlDistinctKey: String? = basedOnField.sqlDistinctKey


    override val localName: String get() = basedOnField.localName
    /**
     * Names and view come from the base field, so the qualified filter names built in
     * requiredByDynamicField use the base field's view.
     */
    override val viewName: String? get() = basedOnField.viewName

    override val filters: Map<String, String>?
    override val filterExpression: String?

    init {
        // The caller's filters are passed first. On a shared key, the base field's value stays in
        // the map and the caller's value moves into the expression.
        val (combinedFilters, combinedFilterExpression) = combineFilters(
            filters, basedOnField.filters, filterExpression
        )
        this.filters = combinedFilters
        this.filterExpression = combinedFilterExpression
    }

    companion object {
        /**
         * Example: filters1 {a: ">1", b: "x"} and filters2 {a: "<5"} give the map {a: "<5", b:
         * "x"} and the extra expression matches_filter(${a}, `>1`). With filterExpression "f", the
         * result is "(matches_filter(${a}, `>1`)) AND (f)".
         */
        fun combineFilters(
            filters1: Map<String, String>?,
            filters2: Map<String, String>?,
            filterExpression: String?
        ): Pair<Map<String, String>?, String?> {
            /*
            This function does this:
            - Turn the entries of `filters1` whose keys also appear in `filters2` into an extra filter expression.
            - Merge `filters1` and `filters2` (entries of `filters2` win) and return the result.
            - Return `extra_filter_expression AND filter_expression`, with the appropriate parenthesizing
             */
            val computedExtraFilterExpression = if (filters1 != null && filters2 != null) {
                val intersection = filters1.filter {
                    filters2.containsKey(it.key)
                }
                // An empty intersection yields null rather than an empty string, so listOfNotNull
                // drops it below.
                if (intersection.isNotEmpty()) {
                    // Each shared key becomes a matches_filter call on ${key} with its value in
                    // backticks, and the calls are joined with AND.
                    intersection.toList().joinToString(separator = " AND ") { (fieldName, filterVal) ->
                        "matches_filter(\${$fieldName}, `$filterVal`)"
                    }
                } else {
                    null
                }
            } else {
                null
            }
            val computedFilters = if (filters1 != null && filters2 != null) {
                // Map plus lets filters2 overwrite filters1 on equal keys. When only one map is
                // non-null it is returned as is, and two nulls give null.
                filters1 + filters2
            } else {
                filters1 ?: filters2
            }

            val allParts = listOfNotNull(computedExtraFilterExpression, filterExpression)
            // A single part is returned without parentheses. Two parts are each parenthesized, so
            // an OR inside either keeps its grouping.
            val actualFilterExpression = if (allParts.size == 1) {
                allParts.first()
            } else {
                // With no parts, joinToString yields an empty string, which ifBlank turns into
                // null.
                allParts.joinToString(separator = " AND ") { "($it)" }.ifBlank { null }
            }

            return Pair(
                computedFilters, actualFilterExpression
            )
        }
    }


    /**
     * explore, errorCollector and lexpHandler are unused, so the result does not depend on the
     * explore.
     */
    override fun sql(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        // Use the precomputed field reference SQL.
        return expression
    }

    override fun requiredByDynamicField(): List<String>? {
        // Keys come from the merged map, so base-field filter keys are included too. With no
        // filters, only the given list is returned, and the result is never null.
        return requiredByDynamicFields + (filters?.keys?.map {
            LookmlExplore.qualifiedName(
                it, viewName
            )
        } ?: emptyList())
    }
    // Delegated methods and properties

    override val aliases get() = basedOnField.aliases
    override val allowedValues get() = basedOnField.allowedValues
    override val binLevelField get() = basedOnField.binLevelField
    override val canFilter get() = basedOnField.canFilter
    override val caseSensitive get() = basedOnField.caseSensitive
    override val convertTz get() = basedOnField.convertTz
    override val datatype get() = basedOnField.datatype
    override val formatUsingCommas get() = basedOnField.formatUsingCommas
    override val html get() = basedOnField.html
    override val isFilter get() = basedOnField.isFilter
    override val isParameter get() = basedOnField.isParameter
    override val labelFromParameter get() = basedOnField.labelFromParameter
    override val listField get() = basedOnField.listField
    override val orderByField get() = basedOnField.orderByField
    override val precision get() = basedOnField.precision
    override val primaryKey get() = basedOnField.primaryKey
    override val qualifiedDimGroupName get() = basedOnField.qualifiedDimGroupName
    override val requiredAccessGrants get() = basedOnField.requiredAccessGrants
    override val requiredFields get() = basedOnField.requiredFields
    override val tags get() = basedOnField.tags
    override val type get() = basedOnField.type

    /**
     * Drill fields and the SQL methods below come from the base field, so they use neither the
     * stored expression nor the merged filters.
     */
    override fun drillFields(explore: LookmlExplore): List<String>? = basedOnField.drillFields(explore)

    override fun filteredSql(
        explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
    ): String = basedOnField.filteredSql(explore, errorCollector, lexpHandler)

    override fun generateExpression(
        explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
    ): String = basedOnField.generateExpression(explore, errorCollector, lexpHandler)

    override fun originalSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?,
        forSqlWhere: Boolean
    ): String = basedOnField.originalSql(explore, errorCollector, lexpHandler, forSqlWhere)
}
