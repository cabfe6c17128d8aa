/*
 * LookmlField holds one field of a view (dimension, measure, filter or parameter) and turns it
 * into SQL for a given LookmlExplore. sql() prefers SQL built from sqlCases; otherwise it wraps
 * filteredSql() in a dialect aggregate chosen by type. filteredSql() takes the lexp expression
 * when both it and a handler exist, falls back to declaredSql, and for filtered built-in numeric
 * aggregates guards the value with a CASE WHEN of the ANDed filter predicates. The suggestion
 * checks combine the field's own flags with explore restrictions, view settings and a lazily
 * cached test for references to other views.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.DrillableField
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.prepare.ExploreSqlGenerationHelper
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import java.util.Locale

class LookmlField(
    override val name: String,
    override val localName: String,
    override val type: LookmlFieldType,
    override val viewName: String,
    val declaredSql: String,
    override val labelFromParameter: String?,
    val defaultValue: String?,
    override val isMeasure: Boolean,
    override val isFilter: Boolean,
    override val isParameter: Boolean,
    val hidden: Boolean,
    override val aliases: List<String>?,
    override val datatype: LookmlObjectTypes.DataType?,
    override val primaryKey: Boolean,
    override val convertTz: Boolean,
    val sqlCases: SqlCase?,
    val tierStyle: String?,
    val tiers: List<Number>?,
    override val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors,
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    override val precision: Long,
    val dimGroupName: String?,
    override val filters: Map<String, String>?,
    override val filterExpression: String?,
    override val allowedValues: List<Field.AllowedValue>?,
    override val html: String?,
    override val sqlDistinctKey: String?,
    val lexpExpression: String?,
    val lookmlOrderIdx: Double?,
    val approximate: Boolean,
    val links: List<Link>,
    override val requiredAccessGrants: List<String>?,
    val totalingDirection: TotalingDirection?,
    val percentile: Double?,
    override val suggestDimension: String?,
    override val suggestable: Boolean,
    override val bypassSuggestRestrictions: Boolean,
    private val fullSuggestions: Boolean?,
    private val drillFieldsInLookml: List<String>?
) : FieldFromView, DrillableField {

    // Only measures, or fields where canFilter is true, can drill. An explicit LookML list is
    // expanded through the explore. Otherwise a dimension group drills to its finer time frames:
    // if smaller() returned a frame named DATE, dimGroupName created gives created_date, qualified
    // with viewName and kept only if the explore has that field.
    override fun drillFields(explore: LookmlExplore): List<String>? {
        return if (isMeasure || canFilter) {
            when {
                drillFieldsInLookml != null -> explore.expandFieldList(drillFieldsInLookml, viewName)
                type.heirarchicalTimeFrame != null && dimGroupName != null -> {
                    // Drill into the finer time frames of the same dimension group that exist in the explore
                    type.heirarchicalTimeFrame.smaller().mapNotNull {
                        val qName = LookmlExplore.qualifiedName("${dimGroupName}_${it.name.lowercase(Locale.getDefault())}", viewName)
                        if (explore.getField(qName) != null) qName else null
                    }
                }
                else -> null
            }
        } else {
            null
        }
    }

    override fun sql(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        // filteredSql is lazy, so the sqlCases and COUNT branches never evaluate it and never add
        // its issues to errorCollector.
        val filteredSql = lazy { filteredSql(explore, errorCollector, lexpHandler) }
        val dialect = explore.htDialect

        // A non-null sqlCases overrides the type switch entirely.
        return sqlCases?.asSql(dialect)?.let {
            subTableRefs(it, explore)
        } ?: when (type) {
            LookmlFieldType.COUNT -> "COUNT(*)"
            LookmlFieldType.COUNT_DISTINCT -> dialect.sqlCountDistinct(filteredSql.value, approximate)
            LookmlFieldType.SUM -> dialect.sqlCoalesce0("SUM(${filteredSql.value})")
            // Dialects without list support get the literal FAIL_LIST_TYPE in the SQL text.
            LookmlFieldType.LIST -> if (dialect.supportsListType()) dialect.sqlListAggregate(filteredSql.value) else "FAIL_LIST_TYPE"
            LookmlFieldType.MEDIAN -> dialect.sqlMedian(filteredSql.value)
            // percentile is stored as a percent and passed as a fraction, so 90 becomes 0.9.
            LookmlFieldType.PERCENTILE -> if (percentile != null) dialect.sqlPercentile(filteredSql.value, percentile / 100) else "FAIL_NULL_PERCENTILE"
            else -> filteredSql.value
        }
    }

    // Date-based types pass the SQL through truncateDateSql with this field and false; every other
    // type returns sql() unchanged.
    override fun generateExpression(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        return if (type.isDateBased)
            explore.sqlGenerationHelper.truncateDateSql(
                sql(explore, errorCollector, lexpHandler),
                this,
                false
            )
        else
            sql(explore, errorCollector, lexpHandler)
    }

    // The lexp SQL, when there is any, replaces declaredSql as the value being filtered and
    // aggregated.
    override fun filteredSql(explore: LookmlExplore, errorCollector: LookmlErrorCollector, lexpHandler: LexpHandler?): String {
        val lexpSql = lexpSql(explore, errorCollector, lexpHandler) ?: subTableRefs(declaredSql, explore)
        // Each filter key is resolved relative to viewName. A filter on a measure records
        // CANNOT_FILTER_MEASURE_BY_MEASURE and an unknown field yields no error here; both
        // contribute FAIL to the predicate. With filters {status: complete} on a SUM, sql()
        // produces SUM(CASE WHEN <status predicate> THEN <sql> ELSE NULL END), and the NULL rows
        // are ignored by the aggregate.
        return if (type.isBuiltInNumericAggregate && filters != null) {
            // Filtered measures only aggregate the rows matching every filter
            val filteredSqls = filters.entries.map { (fieldName, filterVal) ->
                val field = explore.getField(LookmlExplore.qualifiedName(fieldName, viewName))
                if (field is LookmlField && field.isMeasure) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.CANNOT_FILTER_MEASURE_BY_MEASURE,
                        fileAndLineNum
                    )
                    "FAIL"
                } else {
                    field?.let {
                        explore.sqlGenerationHelper.generateFilter(
                            it,
                            filterVal,
                            explore.model.queryTimezone,
                            errorCollector
                        ).sql
                    } ?: "FAIL"
                }
            }
            val predicate = ExploreSqlGenerationHelper.andExpressions(filteredSqls)
            "CASE WHEN $predicate THEN $lexpSql ELSE NULL END"
        } else {
            lexpSql
        }
    }

    // Returns null when there is no lexp expression or no handler, which is the signal callers use
    // to fall back to declaredSql.
    fun lexpSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?
    ): String? {
        return if (lexpExpression != null && lexpHandler != null) {
            val qp = LexpExpressionProcessor(errorCollector, lexpHandler)
            qp.lexpSql(
                expression = lexpExpression,
                fieldViewName = viewName,
                fieldType = this.type,
                lookmlField = this,
                fieldFileAndLineNum = fileAndLineNum,
                explore = explore,
                fieldMap = explore.fieldMap
            )
        } else {
            null
        }
    }

    private val wasQualified: Boolean
        get() = localName == name

    // Gives the field's expression without the aggregate from sql(). For COUNT, "*" fits COUNT(*),
    // while a filtered COUNT needs "1" because the value is placed inside a CASE WHEN ... THEN
    // branch.
    override fun originalSql(
        explore: LookmlExplore,
        errorCollector: LookmlErrorCollector,
        lexpHandler: LexpHandler?,
        forSqlWhere: Boolean
    ): String {
        return lexpSql(
            explore,
            errorCollector,
            lexpHandler
        ) ?: when (type) {
            LookmlFieldType.COUNT -> if (filters == null) "*" else "1"
            else -> subTableRefs(declaredSql, explore)
        }
    }

    override fun requiredByDynamicField(): List<String>? {
        return null
    }

    // Null means this field may reference aggregates: dimensions never may, and measures only when
    // their type allows it.
    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? {
        return if (!isMeasure) {
            ReferencingObject.AggregteReferenceErrorType.DIMENSIONS_CANNOT_REFERENCE
        } else if (!type.canReferenceAggregates()) {
            ReferencingObject.AggregteReferenceErrorType.AGGREGATE_TYPE_CANNOT_REFERENCE
        } else {
            null
        }
    }

    // For PERCENT_OF_TOTAL exactly one of forcesTotal and forcesRowTotal is true; a null
    // totalingDirection counts as a row total.
    fun forcesTotal(): Boolean {
        return type == LookmlFieldType.PERCENT_OF_TOTAL && totalingDirection == TotalingDirection.COLUMN
    }

    fun forcesRowTotal(): Boolean {
        return type == LookmlFieldType.PERCENT_OF_TOTAL && totalingDirection != TotalingDirection.COLUMN
    }

    // A string field defined by sqlCases can only take its case labels, so it is filled as an
    // enumeration regardless of the type's default.
    fun fillStyle(): LookmlFieldType.FillStyle? {
        return if (type.baseType == LookmlFieldBaseType.STRING && this.sqlCases != null) {
            LookmlFieldType.FillStyle.ENUMERATION
        } else {
            type.fillStyle
        }
    }

    // An explicit fullSuggestions setting wins. Otherwise full suggestions apply when a
    // LookmlExplore forces them (unless bypassSuggestRestrictions is set) or when the field
    // references another view.
    fun fullSuggestions(explore: Explore): Boolean {
        return fullSuggestions ?: (
            (!bypassSuggestRestrictions && explore is LookmlExplore && explore.forcesFullSuggestions()) ||
                this.refsAnotherView
            )
    }

    // Cached because it parses declaredSql, and the result cannot change for this field.
    private val refsAnotherView: Boolean by lazy { calculateRefsAnotherView() }

    // True when orderByField or any reference in declaredSql names a view other than viewName;
    // references with no view part count as the same view.
    private fun calculateRefsAnotherView(): Boolean {
        if (this.orderByField != null) {
            val view = LookmlExplore.splitName(orderByField).first
            if (view != null && view != viewName) {
                return true
            }
        }
        var sawAnotherView = false
        LookmlUtils.parseLookerRefs(declaredSql, null) { ref, _ ->
            val view = LookmlExplore.splitName(ref).first
            if (view != null && view != this.viewName) {
                sawAnotherView = true
            }
        }
        return sawAnotherView
    }

    // The checks run in order: the suggestable flag, explore restrictions, explicit suggestions,
    // view-level disabling, then the type.
    fun isSuggestable(explore: Explore): Boolean {
        if (!this.suggestable) {
            return false
        }

        // Access filters or sql_always_where block suggestions unless the field bypasses
        // restrictions or gets full suggestions.
        if (!bypassSuggestRestrictions && !fullSuggestions(explore)) {
            if (explore.accessFilters.isNotEmpty() ||
                explore.sqlAlwaysWhere != null
            ) {
                return false
            }
        }

        // Explicit suggestions return before the view-level disabling is looked at.
        if (suggestions != null) {
            return true
        }

        if (explore is LookmlExplore) {
            // Disabling on the aliased view is overridden when the field names a suggestDimension.
            val like = explore.aliasedViewMap[viewName]
            if (like?.suggestionsDisabled == true &&
                suggestDimension == null
            ) {
                return false
            }
        }

        return !isMeasure &&
            type.suggestionsPossible == true
    }

    enum class TotalingDirection {
        ROW,
        COLUMN,
    }

    // Conditions and labels are paired by position; zip drops any surplus, so makeSqlCase only
    // builds instances with equal sizes.
    class SqlCase(
        val sqlConditions: List<String>,
        val labels: List<String?>,
    ) {
        fun asSql(dialect: HTDialect): String {
            // With any label, each condition maps to its label with quotes doubled (O'Neil becomes
            // 'O''Neil') or to NULL. With no labels, it counts rows matching a condition as SUM of
            // 1 or 0, coalesced to 0.
            return if (labels.any { it != null }) {
                "CASE\n" + sqlConditions.zip(labels).joinToString("\n") { (condition, label) ->
                    val thenLabel = label?.let { "'${label.replace("'", "''")}'" } ?: "NULL"
                    " ".repeat(2) + "WHEN $condition THEN $thenLabel"
                } + "\n" + "ELSE NULL END"
            } else {
                dialect.sqlCoalesce0(
                    "SUM(CASE\n" +
                        sqlConditions.joinToString("\n") { " ".repeat(2) + "WHEN $it THEN 1" } +
                        "\n" + " ".repeat(2) + "ELSE 0 END)"
                )
            }
        }

        companion object {
            /**
             * Mismatched sizes or empty input give an empty SqlCase, and empty-string labels
             * become null so they render as NULL.
             */
            fun makeSqlCase(
                sqlConditions: List<String>,
                labels: List<String>,
            ): SqlCase {
                if (sqlConditions.size != labels.size) {
                    return SqlCase(emptyList(), emptyList())
                }
                val newLabels = labels.map { it.ifEmpty { null } }
                return if (sqlConditions.isEmpty()) {
                    SqlCase(emptyList(), emptyList())
                } else {
                    SqlCase(sqlConditions, newLabels)
                }
            }
        }
    }

    class Link(
        override val label: String,
        override val url: String,
        override val iconUrl: String?,
    ) : MdlLink
}
