package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector

class DynamicMeasureBasedOnMeasure(
    private val field: LookmlField,
    customName: String,
    override val label: LocalizableString,
    override val labelShort: LocalizableString,
    override val valueFormat: String?,
    filterExpression: String?,
    filters: Map<String, String>?,
    private val expression: String,
    private val requiredByDynamicFields: List<String>
) : DrillableField {
    override val name: String = customName
    override val dynamic: Boolean = true
    override val isMeasure: Boolean = true
    /**
     * Unlike the getters below, this is read from field once, when the object is
     * constructed.
     */
    override val sqlDistinctKey: String? = field.sqlDistinctKey


    override val localName: String get() = field.localName
    override val viewName: String? get() = field.viewName

    override val filters: Map<String, String>?
    override val filterExpression: String?

    init {
        // The measure's own filters are filters1 and the base field's are filters2, so the base
        // field's values win in the merged map.
        val (combinedFilters, combinedFilterExpression) = combineFilters(
            filters, field.filters, filterExpression
        )
        this.filters = combinedFilters
        this.filterExpression = combinedFilterExpression
    }

    companion object {
        /**
         * Example: filters1 {a:"1", b:"2"}, filters2 {b:"3"}, expression "x" give filters {a:"1",
         * b:"3"} and "(matches_filter(${b}, `2`)) AND (x)".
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
                // Only keys present in both maps are kept here. Their filters1 values would
                // otherwise be lost when the merge lets filters2 overwrite them.
                val intersection = filters1.filter {
                    filters2.containsKey(it.key)
                }
                if (intersection.isNotEmpty()) {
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
                // The right operand wins on duplicate keys, so filters2 values are kept.
                filters1 + filters2
            } else {
                // If either map is null, the other is used as is, with no expression added.
                filters1 ?: filters2
            }

            val allParts = listOfNotNull(computedExtraFilterExpression, filterExpression)
            // One part is returned bare. With two parts, each is wrapped as "(a) AND (b)". With
            // none, the join yields "" and ifBlank turns it into null.
            val actualFilterExpression = if (allParts.size == 1) {
                allParts.first()
            } else {
                allParts.joinToString(separator = " AND ") { "($it)" }.ifBlank { null }
            }

            return Pair(
                computedFilters, actualFilterExpression
            )
        }
    }


    /**
     * The explore, errorCollector and lexpHandler arguments are not used here.
     */
    override fun sql(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        // Use the precomputed field reference SQL.
        return expression
    }

    /**
     * This never returns null. It lists the filter-expression fields first, then every merged
     * filter key qualified against the base field's viewName.
     */
    override fun requiredByDynamicField(): List<String>? {
        return requiredByDynamicFields + (filters?.keys?.map {
            LookmlExplore.qualifiedName(
                it, viewName
            )
        } ?: emptyList())
    }
    // Delegated methods and properties

    override val aliases get() = field.aliases
    override val allowedValues get() = field.allowedValues
    override val binLevelField get() = field.binLevelField
    override val canFilter get() = field.canFilter
    override val caseSensitive get() = field.caseSensitive
    override val convertTz get() = field.convertTz
    override val datatype get() = field.datatype
    override val formatUsingCommas get() = field.formatUsingCommas
    override val html get() = field.html
    override val isFilter get() = field.isFilter
    override val isParameter get() = field.isParameter
    override val labelFromParameter get() = field.labelFromParameter
    override val listField get() = field.listField
    override val orderByField get() = field.orderByField
    override val precision get() = field.precision
    override val primaryKey get() = field.primaryKey
    override val qualifiedDimGroupName get() = field.qualifiedDimGroupName
    override val requiredAccessGrants get() = field.requiredAccessGrants
    override val requiredFields get() = field.requiredFields
    override val tags get() = field.tags
    override val type get() = field.type

    override fun drillFields(explore: LookmlExplore): List<String>? = field.drillFields(explore)

    override fun filteredSql(
        explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
    ): String = field.filteredSql(explore, errorCollector, lexpHandler)

    override fun generateExpression(
        explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?
    ): String = field.generateExpression(explore, errorCollector, lexpHandler)

    override fun originalSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?,
        forSqlWhere: Boolean
    ): String = field.originalSql(explore, errorCollector, lexpHandler, forSqlWhere)
}
