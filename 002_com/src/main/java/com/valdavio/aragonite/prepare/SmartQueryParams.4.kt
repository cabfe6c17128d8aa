/*
 * Wraps a set of query parameters for one explore and answers what the query builder asks about
 * them, delegating every other QueryParams member to the wrapped query. Access-filter conditions
 * and the grouped, aggregate and visible field lists are built eagerly in declaration order during
 * construction, while the field set, filter-expression fields, filter-only fields and
 * pivot-visible fields are computed lazily on first use. The select list is built by mutually
 * recursive addFieldToSelect and addRequiredFieldsToSelect calls that share one output list, one
 * seen set and one map recording which visible field pulled in each hidden field.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.lookml_common.LookmlObjectTypes

class SmartQueryParams(
    private val query: QueryParams,
    val explore: LookmlExplore,
    private val internalParams: QueryInternalParameters,
    private val validate: Boolean,
    val errorCollector: LookmlErrorCollector,
) : QueryParams by query {

    private val provisionallyGroupedFields: List<String> = getProvisionallyGroupedFields()

    private val provisionalAggregateFields: List<String> = getProvisionalAggregateFields()

    private val visibleSelectFields = getVisibleSelectFields()

    /** Conditions derived from access filters, keyed by the filtered field's name.
     *
     * An access filter that fails validation is kept as a null condition for its field.
     */
    private val accessFilterConditions: Map<String, List<LookmlObjectTypes.ConditionDef?>> =
        makeAccessFilterConditions(explore.accessFilters, internalParams, errorCollector)

    /**
     * Runs each access filter through the explore's validation and turns valid ones into a
     * condition from the user attribute's value. groupBy keeps the filters' order and lets several
     * filters on one field all stay in that field's list.
     */
    private fun makeAccessFilterConditions(
        accessFilters: List<Explore.AccessFilter>,
        internalParams: QueryInternalParameters,
        errorCollector: LookmlErrorCollector
    ): Map<String, List<LookmlObjectTypes.ConditionDef?>> {
        return accessFilters.map { accessFilter ->
            val goodFilter = explore.validateAccessFilter(
                accessFilter,
                internalParams,
                errorCollector
            )
            if (goodFilter) {
                val field = explore.fieldMap[accessFilter.field]
                val userAttribute = internalParams.userAttributeMap[accessFilter.userAttributeName]
                val value = userAttribute?.value
                // Validation passing is taken to mean the field and attribute value both resolve,
                // so a miss here is treated as a broken assumption rather than a user error.
                if (value == null || field == null || accessFilter.field == null) {
                    throw AssertionError("Should have checked in validateAccessFilter")
                }
                // An advanced user attribute value is used as a filter expression as is;
                // any other value is escaped so that it is compared for literal equality.
                val isAdvanced = userAttribute.type.isAdvanced
                val filterExpressionValue =
                    if (!isAdvanced) {
                        explore.sqlGenerationHelper.escapeForLiteralEquality(value, field)
                    } else {
                        value
                    }
                // The filter is generated in the query's timezone and flagged as an access filter,
                // and its SQL and template clauses become the condition.
                val filter = explore.sqlGenerationHelper.generateFilter(
                    field,
                    filterExpressionValue,
                    queryTimezone,
                    errorCollector,
                    isAccessFilter = true
                )
                accessFilter.field!! to
                        LookmlObjectTypes.ConditionDef(
                            sqlString = filter.sql,
                            templateFilterClauses = filter.definitions,
                            filterString = filterExpressionValue
                        )
            } else {
                accessFilter.field!! to null
            }
        }
            .groupBy({ it.first }, { it.second })
    }

    private val fieldSet: Lazy<Set<String>> = lazy { fields.toSet() }

    private fun getFieldSet(): Set<String> = fieldSet.value

    /**
     * A field must first be in the query's field list; each totals context then narrows that:
     * column totals drop provisionally grouped fields, row totals drop pivots, and grand totals
     * keep only provisional aggregates.
     */
    override fun fieldIsSelected(
        fieldName: String,
        totalsContext: QueryParams.TotalsContext
    ): Boolean {
        return when (totalsContext) {
            QueryParams.TotalsContext.MAIN -> fieldName in fieldSet.value
            QueryParams.TotalsContext.TOTAL ->
                (fieldName in fieldSet.value) &&
                        fieldName !in provisionallyGroupedFields
            QueryParams.TotalsContext.ROW_TOTAL ->
                (fieldName in fieldSet.value) &&
                        fieldName !in pivots
            QueryParams.TotalsContext.GRAND_TOTAL ->
                (fieldName in fieldSet.value) &&
                        fieldName in provisionalAggregateFields
        }
    }

    /**
     * For each filter expression, only the first used field passing the dimension-or-table check
     * is recorded, so an expression naming two dimensions marks just one of them as filtered.
     */
    private val filterExpressionUsedFields: Lazy<Set<String>> = lazy {
        filterExpressions.mapNotNull { filterExpress ->
            explore.usedFields(filterExpress, errorCollector)
                .firstOrNull { field -> LookmlObjectDefs.isDimensionOrTable(field) }
        }.toSet()
    }

    private fun getFilterExpressionUsedFields(): Set<String> = filterExpressionUsedFields.value

    /**
     * A field counts as filtered when it has a non-blank filter value or is picked up from a
     * filter expression; a filter of only spaces does not count.
     */
    override fun fieldIsFiltered(fieldName: String): Boolean {
        val filter = filters[fieldName]
        return (filter != null && filter.isNotBlank()) ||
                fieldName in getFilterExpressionUsedFields()
    }

    /**
     * Exposes just the filter strings per field, keeping null for access filters that failed
     * validation.
     */
    fun accessFilterConditionMap(): Map<String, List<String?>> =
        accessFilterConditions.mapValues { value ->
            value.value.map { it?.filterString }
        }

    /**
     * Holds the last activeFieldMap passed in, compared by equality, with the list computed for
     * it.
     */
    private var timeBasedFieldsMemo: Pair<Map<String, ActiveField>, List<String>>? = null

    /**
     * A field is listed when its type is date-based and it either converts timezones or has an
     * entry in filters, even a blank one; fields that fail to resolve are skipped.
     */
    fun timeZoneConvertingFields(activeFieldMap: Map<String, ActiveField>): List<String> {
        val memo = timeBasedFieldsMemo
        if (memo != null && memo.first == activeFieldMap) {
            return memo.second
        }

        val timeBasedFields = mutableListOf<String>()
        forEachField { fieldName ->
            val field = getField(fieldName) ?: return@forEachField
            val fieldIsDateBased = field.type.isDateBased
            if (fieldIsDateBased && (field.convertTz || fieldName in filters.keys)) {
                timeBasedFields.add(fieldName)
            }
        }
        timeBasedFieldsMemo = activeFieldMap to timeBasedFields
        return timeBasedFields
    }

    private val activeFilterOnlyFields = lazy {
        allFields.mapNotNull { fieldName ->
            val field = getField(fieldName) as? LookmlField ?: return@mapNotNull null
            if (field.isFilterOnly()) field
            else null
        }.toSet()
    }

    fun getActiveFilterOnlyFields(): Set<LookmlField> = activeFilterOnlyFields.value

    /**
     * Follows orderByField links to the field that is finally sorted on. For a -> b -> c where c
     * has no orderByField the result is c. For a -> b -> a, a is met again with seen = {a, b}, so
     * a cycle error listing "a,b" is reported and a is returned. A link to a field that does not
     * resolve gives null.
     */
    fun resolveSortField(fieldName: String, seen: MutableSet<String> = mutableSetOf()): String? {
        val field = getField(fieldName) ?: return null
        val orderByField = field.orderByField
        val fileNamLineNum =
            if (field is LookmlField) field.fileAndLineNum else explore.exploreFileAndLineNumber
        if (orderByField == null) {
            return fieldName
        } else if (fieldName in seen) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.CYCLIC_ORDER_BY_FIELD_REFERENCE,
                fileNamLineNum,
                listOf(seen.joinToString(","))
            )
            return fieldName
        } else {
            if (getField(orderByField) == null) {
                return null
            }
            seen.add(fieldName)
            return resolveSortField(orderByField, seen)
        }
    }

    /**
     * Appends fName and the hidden fields it depends on to the shared list, with dependencies
     * before it unless requiresSubtotalForceSort is set. The seen set stops repeats and infinite
     * recursion through cyclic references. fName must resolve through getField.
     */
    private fun addFieldToSelect(
        fName: String,
        liquidRequiredFieldMap: Map<String, Set<String>>,
        requiresSubtotalForceSort: Boolean,
        invisibleRequiredFieldsBuilding: MutableMap<String, String>,
        fieldListBuilding: MutableList<String>? = null,
        requiredByVisibleField: String = fName,
        seen: MutableSet<String> = mutableSetOf()
    ): MutableList<String> {
        val fieldList = fieldListBuilding ?: mutableListOf()
        if (fName in seen) {
            return fieldList
        } else {
            seen += fName
        }
        val liquidRequiredFields = liquidRequiredFieldMap.getOrDefault(fName, emptySet())
            .filterNot { it in visibleSelectFields }

        val fieldDef = getField(fName)!!
        val orderByField = fieldDef.orderByField
        // The sort field is only added when the explore knows it and it is not already visible; it
        // is always placed ahead of fName.
        if (orderByField != null) {
            if (orderByField in explore.fieldMap && orderByField !in visibleSelectFields) {
                addFieldToSelect(
                    orderByField,
                    liquidRequiredFieldMap,
                    requiresSubtotalForceSort,
                    invisibleRequiredFieldsBuilding,
                    fieldList,
                    requiredByVisibleField,
                    seen
                )
                invisibleRequiredFieldsBuilding[orderByField] = requiredByVisibleField
            }
        }
        // With subtotal force sort the field goes in before its liquid and required fields. For a
        // field x with sort field o and required field r this gives [o, x, r], against [o, r, x]
        // otherwise.
        if (requiresSubtotalForceSort) {
            fieldList += fName
        }
        // Add all "hidden" required fields
        for (hiddenField in liquidRequiredFields) {
            if (hiddenField !in visibleSelectFields) {
                addFieldToSelect(
                    hiddenField,
                    liquidRequiredFieldMap,
                    requiresSubtotalForceSort,
                    invisibleRequiredFieldsBuilding,
                    fieldList,
                    requiredByVisibleField,
                    seen
                )
                invisibleRequiredFieldsBuilding[hiddenField] = requiredByVisibleField
            }
        }
        addRequiredFieldsToSelect(
            fName,
            liquidRequiredFieldMap,
            requiresSubtotalForceSort,
            invisibleRequiredFieldsBuilding,
            fieldList,
            requiredByVisibleField,
            seen
        )
        if (!requiresSubtotalForceSort) {
            fieldList += fName
        }
        return fieldList
    }

    /**
     * Required-field names are qualified with the owning field's view before lookup; unknown
     * fields, parameters, filters, visible fields and the field's own sort field, already handled
     * by addFieldToSelect, are dropped. Each remaining field is added recursively and mapped to
     * the visible field that required it.
     */
    private fun addRequiredFieldsToSelect(
        fName: String,
        liquidRequiredFieldMap: Map<String, Set<String>>,
        requiresSubtotalForceSort: Boolean,
        invisibleRequiredFieldsBuilding: MutableMap<String, String>,
        fieldListBuilding: MutableList<String>? = null,
        requiredByVisibleField: String = fName,
        seen: MutableSet<String> = mutableSetOf()
    ): MutableList<String> {
        val fieldList = fieldListBuilding ?: mutableListOf()
        // Implement required fields
        val fieldDef = getField(fName)!!
        if (fieldDef.requiredFields != null) {
            val requiredFields = fieldDef.requiredFields!!
                .map { requiredField ->
                    // Substitute unqualified field names with the qualified name using the parent view.
                    getField(LookmlExplore.qualifiedName(requiredField, fieldDef.viewName))
                }
                .filter { field ->
                    field != null
                            && !field.isParameter
                            && !field.isFilter
                }
                .map {
                    it!!.name
                }
                .filter { requiredField ->
                    !visibleSelectFields.contains(requiredField) && requiredField != fieldDef.orderByField
                }
            for (r in requiredFields) {
                addFieldToSelect(
                    r,
                    liquidRequiredFieldMap,
                    requiresSubtotalForceSort,
                    invisibleRequiredFieldsBuilding,
                    fieldList,
                    requiredByVisibleField,
                    seen
                )
                invisibleRequiredFieldsBuilding[r] = requiredByVisibleField
            }
        }
        return fieldList
    }

    /**
     * Walks fields in forEachField order, keeping those in the query's field list that are either
     * not subtotal fields or are provisionally grouped.
     */
    private val pivotVisibleFields = lazy {
        val visibleFields = mutableListOf<String>()
        forEachField { fieldName ->
            if (fieldName in fields &&
                (fieldName !in subtotalFields ||
                        provisionallyGroupedFields.contains(fieldName))
            ) {
                visibleFields.add(fieldName)
            }
        }
        visibleFields.toList()
    }

    fun getPivotVisibleFields(): List<String> = pivotVisibleFields.value
}
