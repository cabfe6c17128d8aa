/*
 * Turns filter values typed against fields of one explore into dialect SQL, and builds the date
 * conversion, truncation, boundary and WITH-clause fragments that query generation needs. Filters
 * enter through generateFilter, which picks a per-type HTDialect generator from the field's base
 * type, and the date filter path feeds getBoundaryConditions and minAndMaxDateSqls. The timezone,
 * week offset and fiscal month offset given to the constructor are reused by every date conversion
 * and truncation, so one helper instance applies the same calendar settings to a whole explore.
 * The companion object holds stateless helpers that take all their inputs as arguments: the string
 * escaping regex, AND-joining and WITH-clause assembly from derived table dependency trees.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds per-explore settings; the nullable exploreCaseSensitive sits between the field's own flag
 * and the model's flag in the case-sensitivity fallback.
 */
class ExploreSqlGenerationHelper(
    val explore: LookmlExplore,
    private val dbTimezone: String?,
    private val weekOffset: Int,
    private val fiscalMonthOffset: Int,
    private val exploreCaseSensitive: Boolean?
) {
    // multi-thread safe
    private val quotedTNames = ConcurrentHashMap<String, String>()

    /**
     * Captured once from the explore, while quoteTableName reads explore.htDialect directly each
     * time it computes a missing entry.
     */
    val htDialect: HTDialect = explore.htDialect

    /**
     * Memoizes quoting per view name; under concurrent first calls the quoting lambda may run more
     * than once, but only one result is kept in the map.
     */
    fun quoteTableName(viewName: String): String {
        return quotedTNames.getOrPut(viewName) { explore.htDialect.quoteTableName(viewName) }
    }

    fun generateFilter(
        fieldForFilter: Field,
        filterVal: String,
        queryTimezone: String?,
        errorCollector: LookmlErrorCollector,
        overrideExpressionToFilter: String? = null,
        reportErrors: Boolean = true,
        binLevel: Int? = null,
        // overrides "now" for relative date filters
        overrideNowEpoch: Long? = null,
        // even for atoms it seems unit tests for the htDialect add paren - copy this wart for now
        addParensToMatchHtForTestsForNow: Boolean = false
    ): HTDialect.FilterParseResult {
        // An explicit override expression always wins, whatever the field type.
        val expressionToFilter = if (overrideExpressionToFilter != null) {
            overrideExpressionToFilter
        } else if (fieldForFilter.type === LookmlFieldType.LOCATION) {
            fieldForFilter.sql(explore, errorCollector, null)
        } else {
            // Otherwise the filter targets a reference, not resolved SQL: a field named a.b gives
            // "${a.b::filter}", or "(${a.b::filter})" when the parens flag is set.
            if (addParensToMatchHtForTestsForNow) {
                "(\${${fieldForFilter.name}::filter})"
            } else {
                "\${${fieldForFilter.name}::filter}"
            }
        }

        // The base type picks the dialect generator; each branch returns the dialect's
        // FilterParseResult unchanged, only adding error reports on failure.
        return when (fieldForFilter.type.baseType) {
            // Case sensitivity falls back from the field, to the value given to this helper, to
            // the model's setting.
            LookmlFieldBaseType.STRING -> htDialect.generateStringFilterSqlAndDefinitions(
                filterVal,
                fieldForFilter.caseSensitive ?: exploreCaseSensitive ?: explore.model.caseSensitive,
                expressionToFilter,
                fieldForFilter.datatype?.lookml(),
                fieldForFilter.type.compatibleBaseDateType?.name
            )

            LookmlFieldBaseType.NUMBER -> {
                val result = htDialect.generateNumberFilterSqlAndDefinitions(
                    filterVal,
                    expressionToFilter,
                    fieldForFilter.type.compatibleBaseDateType?.name
                )

                // A parse failure shows as sql equal to "FAIL" with no definitions; it is only
                // reported when reportErrors is set, so quiet callers still get the "FAIL" result
                // back.
                if (result.definitions == null && result.sql == "FAIL" && reportErrors) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INVALID_NUMBER_FILTER_SYNTAX,
                        templateArgs = listOf(filterVal)
                    )
                }
                result
            }


            LookmlFieldBaseType.DATETIME -> {
                val result = generateDateFilterSql(
                    fieldForFilter,
                    filterVal,
                    queryTimezone,
                    errorCollector,
                    expressionToFilter, overrideNowEpoch = overrideNowEpoch
                )
                result
            }

            LookmlFieldBaseType.OTHER -> when (fieldForFilter.type) {
                // Unlike the string branch, this falls back only to the explore-level flag, so the
                // value passed may be null.
                LookmlFieldType.YESNO ->
                    htDialect.generateYesNoFilterSqlAndDefinitions(
                        filterVal,
                        expressionToFilter,
                        fieldForFilter.caseSensitive ?: exploreCaseSensitive
                    )

                LookmlFieldType.DATE_RAW ->
                    generateDateFilterSql(
                        fieldForFilter,
                        filterVal,
                        queryTimezone,
                        errorCollector,
                        expressionToFilter, overrideNowEpoch = overrideNowEpoch
                    )

                LookmlFieldType.LOCATION -> {
                    // If the SQL holds no LOCATION_PARTITION, the split gives one element and
                    // first() and last() are both the whole expression.
                    val sqlComponents = expressionToFilter.split(LookmlField.LOCATION_PARTITION)
                    val result = htDialect.generateLocationFilterSqlAndDefinitions(
                        filterVal,
                        sqlComponents.first(),
                        sqlComponents.last(),
                        binLevel
                    )
                    if (result.sql == "FAIL" && reportErrors) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.INVALID_LOCATION_FILTER_STRING,
                            templateArgs = listOf(filterVal)
                        )
                    }
                    result
                }

                else -> TODO("More filters ${fieldForFilter.type}!")
            }
        }
    }

    /**
     * Adapts generateFilter to LexpHandler.FilterGenerator by binding errorCollector and turning
     * off number and location error reporting; only the SQL string is returned and the definitions
     * are dropped.
     */
    fun filterGenerator(errorCollector: LookmlErrorCollector): LexpHandler.FilterGenerator {
        return object : LexpHandler.FilterGenerator {
            override fun generateFilter(
                fieldForFilter: Field,
                filterVal: String,
                queryTimezone: String?,
                overrideExpressionToFilter: String?
            ): String {
                return this@ExploreSqlGenerationHelper.generateFilter(
                    fieldForFilter,
                    filterVal,
                    queryTimezone,
                    errorCollector,
                    overrideExpressionToFilter,
                    reportErrors = false
                ).sql
            }
        }
    }

    /**
     * Shared by the DATETIME and DATE_RAW branches; it passes this helper's dbTimezone, fiscal
     * month offset and week offset so relative and fiscal filters use the explore's calendar.
     */
    private fun generateDateFilterSql(
        fieldForFilter: Field,
        filterVal: String,
        queryTimezone: String?,
        errorCollector: LookmlErrorCollector,
        expressionToFilter: String,
        // overrides "now" for relative date filters
        overrideNowEpoch: Long? = null
    ): HTDialect.FilterParseResult {
        val result = htDialect.generateDateFilterSqlAndDefinition(
            filterVal,
            expressionToFilter,
            fieldForFilter.convertTz,
            dbTimezone,
            queryTimezone,
            fieldForFilter.datatype?.lookml(),
            fiscalMonthOffset,
            weekOffset,
            overrideNowEpoch //may be null
        )
        // A failed date parse is always reported here; no reportErrors flag reaches this method.
        if (result.sql == "FAIL") {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.INVALID_DATE_FILTER_SYNTAX,
                templateArgs = listOf(filterVal)
            )
        }
        return result
    }

    /**
     * Only string fields are escaped; every special character gets a "^" prefix, so "50%_off"
     * becomes "50^%^_off" and "-a,b" becomes "^-a^,b", since the regex matches "-" only at the
     * start.
     */
    fun escapeForLiteralEquality(filterVal: String, fieldForFilter: Field): String {
        if (fieldForFilter.type.baseType == LookmlFieldBaseType.STRING) {
            return ExploreSqlGenerationHelper.stringFilterCharEscapingRegex.replace(filterVal) {
                "^" + it.value
            }
        }
        return filterVal
    }

    /**
     * Normalizes the stored datatype to a datetime first, then shifts from the database timezone
     * to the query timezone only when the field has convertTz set.
     */
    fun dbDateToQueryDate(
        dateSql: String,
        baseField: Field,
        queryTimezone: String?,
        willBeTzConverted: Boolean = false
    ): String {
        val dateAsDatetime = datatypeToDatetime(dateSql, baseField, willBeTzConverted)
        return if (baseField.convertTz) {
            htDialect.sqlTimezoneDbDateToQueryDate(
                dateAsDatetime,
                dbTimezone,
                queryTimezone,
                baseField.datatype?.lookml()
            )
        } else {
            dateAsDatetime
        }
    }

    /**
     * The reverse direction of dbDateToQueryDate, but with no datatype conversion: the input is
     * taken to be a timestamp already.
     */
    fun queryTimestampToDbTimestamp(dateSql: String, baseField: Field, queryTimezone: String?): String {
        return if (baseField.convertTz) {
            htDialect.sqlTimezoneQueryDateToDbDate(
                dateSql,
                dbTimezone,
                queryTimezone,
                baseField.datatype?.lookml()
            )
        } else {
            dateSql
        }
    }

    /**
     * Non-DATETIME fields pass through untouched; datetime fields are converted to the query
     * timezone and then truncated, with asTimeStamp defaulting to false here, which selects the
     * select-style SQL.
     */
    fun wrappedSql(preparedSql: String, baseField: Field, queryTimezone: String?, asTimeStamp: Boolean = false): String {
        if (baseField.type.baseType == LookmlFieldBaseType.DATETIME) {
            val queryDate = dbDateToQueryDate(preparedSql, baseField, queryTimezone)
            return truncateDateSql(queryDate, baseField, asTimeStamp)
        } else {
            return preparedSql
        }
    }

    /**
     * Only YYYYMMDD, EPOCH and DATE storage need conversion; any other datatype, null included, is
     * returned as is. EPOCH conversion also takes the database timezone.
     */
    fun datatypeToDatetime(sql: String, baseField: Field, willBeTzConverted: Boolean = false): String {
        return when (baseField.datatype) {
            LookmlObjectTypes.DataType.YYYYMMDD -> htDialect.sqlDateYYYYMMDDToDate(sql)
            LookmlObjectTypes.DataType.EPOCH -> htDialect.sqlEpochToDate(sql, dbTimezone)
            LookmlObjectTypes.DataType.DATE -> htDialect.sqlTransformDatatypeDate(sql, willBeTzConverted)
            else -> sql
        }
    }
    /**
     * Inverse of datatypeToDatetime for the same three datatypes, turning a datetime expression
     * back into the field's stored form.
     */
    private fun datetimeToDatatype(sql: String, baseField: Field): String {
        return when (baseField.datatype) {
            LookmlObjectTypes.DataType.YYYYMMDD -> htDialect.sqlDateToYYYYMMDD(sql, baseField.datatype?.lookml())
            LookmlObjectTypes.DataType.EPOCH -> htDialect.sqlDateToEpoch(sql)
            LookmlObjectTypes.DataType.DATE -> htDialect.sqlDateTruncToDate(sql, baseField.datatype?.lookml())
            else -> sql
        }
    }

    /**
     * Requires a field type with a dateType and throws AssertionError otherwise; a missing
     * datatype is treated as TIMESTAMP.
     */
    fun truncateDateSql(sql: String, baseField: Field, asTimeStamp: Boolean = true): String {
        val trunctType = baseField
            .type
            .dateType
            ?: throw AssertionError("Should not call truncatedDateSql on non trunc type ${baseField.type}")
        val datatype =
            baseField.datatype?.lookml() ?: LookmlObjectTypes.DataType.TIMESTAMP.lookml()
        // asTimeStamp picks the dateType's raw SQL; false picks its select SQL. Both receive the
        // week and fiscal month offsets.
        return if (asTimeStamp) {
            trunctType.getRawSql(htDialect, sql, weekOffset, fiscalMonthOffset, datatype)
        } else {
            trunctType.getSelectSql(htDialect, sql, weekOffset, fiscalMonthOffset, datatype)
        }
    }

    /**
     * Truncation is skipped only when the field has a hierarchical time frame whose ordinal is
     * below DATE's; a field with no such frame, or with an ordinal at or above DATE's, is
     * truncated.
     */
    private fun truncateDateSqlForBoundary(sql: String, field: Field): String {
        val shouldTruncate = (field.type.heirarchicalTimeFrame?.takeIf {
            it.fieldOrdinal < LookmlObjectTypes.HeirarchicalTimeFrame.DATE.fieldOrdinal
        } == null)
        return if (shouldTruncate) {
            truncateDateSql(sql, field)
        } else {
            sql
        }
    }

    /**
     * Returns null for non-datetime fields; otherwise it returns exactly two entries, the
     * lower-bound and upper-bound subquery SQL, and either entry is null when no condition
     * supplied that bound.
     */
    fun minAndMaxDateSqls(
        formValue: String,
        field: Field,
        queryTimezone: String?,
        errorCollector: LookmlErrorCollector
    ): List<String?>? {
        if (field.type.baseType != LookmlFieldBaseType.DATETIME) {
            return null
        }
        val conditions = getBoundaryConditions(
            formValue,
            field,
            queryTimezone,
            errorCollector
        )
        val datatype = field.datatype?.lookml() ?: LookmlObjectTypes.DataType.TIMESTAMP.lookml()
        // Pairs with no lower value are dropped by mapNotNull. Each lower literal becomes a
        // constant date, is shifted into the query timezone and truncated before being cut to
        // second precision.
        val lowerBoundTimestamps = conditions.mapNotNull { (lower) ->
            lower?.let {
                val constDate = htDialect.sqlConstantDate(lower)
                val inQueryTz = dbDateToQueryDate(
                    constDate,
                    field,
                    queryTimezone
                )
                val trunced = truncateDateSqlForBoundary(inQueryTz, field)
                htDialect.sqlDateSecond(trunced, datatype)
            }
        }
        // Upper bounds are not truncated with truncateDateSqlForBoundary; only fiscal quarter and
        // fiscal year fields get a fiscal-month-offset truncation.
        val upperBoundTimestamps = conditions.mapNotNull { (_, upper) ->
            upper?.let {
                val constDate = htDialect.sqlConstantDate(upper)
                val inQueryTz = dbDateToQueryDate(
                    constDate,
                    field,
                    queryTimezone
                )
                val truncTz = when (field.type) {
                    LookmlFieldType.DATE_FISCAL_QUARTER,
                    LookmlFieldType.DATE_FISCAL_YEAR -> htDialect.sqlDateTruncMonthFiscalOffset(
                        inQueryTz,
                        fiscalMonthOffset,
                        datatype
                    )
                    else -> inQueryTz
                }
                htDialect.sqlDateSecond(truncTz, datatype)
            }
        }

        // Each non-empty bound list becomes one subquery: for two lower bounds, two single-row
        // SELECTs, each aliased boundary, are union-all combined and selected again as boundary.
        return listOf(
            lowerBoundTimestamps,
            upperBoundTimestamps
        ).map { boundTimestamps ->
            boundTimestamps.ifEmpty { null }?.let {
                val lines = boundTimestamps.map {
                    "SELECT $it ${htDialect.sqlAs()} boundary ${htDialect.sqlFromNothing()}"
                }
                "SELECT boundary ${htDialect.sqlAs()} boundary FROM ${htDialect.sqlUnionAllSubquery(
                    lines
                )} boundaries"
            }

        }

    }

    /**
     * Turns each filter definition from the dialect into a (lower, upper) pair of literal strings,
     * with null meaning that side is open.
     */
    private fun getBoundaryConditions(
        formValue: String,
        field: Field,
        queryTimezone: String?,
        errorCollector: LookmlErrorCollector
    ): List<Pair<String?, String?>> {
        val filterRet = generateFilter(
            field,
            formValue,
            queryTimezone,
            errorCollector
        )
        // Each definition gives exactly one pair, so the result has as many entries as there are
        // definitions, and idx lines definitions up with the comma-separated pieces of formValue.
        return filterRet.definitions.mapIndexed { idx, rawCondition ->
            val condition = rawCondition
            when (condition["type"]) {
                "between_literal", "between" ->
                    Pair(condition["start"], condition["end"])
                "failure" -> {
                    // The failure is reported and an open pair is returned, so that condition adds
                    // no bound.
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.INVALID_DATE_FILTER_SYNTAX,
                        templateArgs = listOf(formValue)
                    )
                    null to null
                }
                "compare_date" ->
                    getBoundaryConditions(
                        "${formValue.split(",")[idx]} for 24 hours",
                        field,
                        queryTimezone,
                        errorCollector
                    ).first()
                "compare" ->
                    if (condition["comparator"] == "<") {
                        null to condition["date"]
                    } else {
                        condition["date"] to null
                    }
                else -> null to null
            }
        }
    }

    companion object {
        // chars that may need escaping inside a looker filter string
        val stringFilterCharEscapingRegex = Regex("([\\^_%,\"']|^-)")

        /**
         * A single expression is returned without parentheses; with several, each is wrapped and
         * joined with AND, and an empty list gives an empty string.
         */
        fun andExpressions(exprList: List<String>): String {
            return if (exprList.size == 1) {
                exprList.first()
            } else {
                exprList.joinToString(" AND ") {
                    LookmlUtils.addParens(it)
                }
            }
        }

        @JvmStatic
        fun getMinAndMaxDateSqls(
            formValue: String,
            field: Field,
            explore: Explore,
            queryTimezone: String?,
            errorCollector: LookmlErrorCollector
        ): List<String?>? {
            // Only LookmlExplore carries a sqlGenerationHelper, so any other Explore
            // implementation fails with AssertionError.
            if (explore !is LookmlExplore) {
                throw AssertionError("Don't know how to generate SQL for this kind of Explore")
            }
            return explore.sqlGenerationHelper.minAndMaxDateSqls(
                formValue,
                field,
                queryTimezone,
                errorCollector
            )
        }

        /**
         * helper method to build an appropriate WITH clause
         */
        @JvmStatic
        fun withCTESql(
            htDialect: HTDialect,
            totalsContext: QueryParams.TotalsContext,
            dtsForWith: Collection<DerivedTable>,
            viewsUsedInAa: Set<String>? = null
        ): String {
            // Dialects whose derived table style is not "with" or "top_level_with" get an empty
            // string, so no CTEs are emitted for them.
            return when (htDialect.supportsDerivedTablesStyle()) {
                "with", "top_level_with" -> {
                    // When viewsUsedInAa is given, only derived tables named in it contribute
                    // clauses; null means every derived table in dtsForWith is included.
                    val withs = dtsForWith.flatMap { dt ->
                        if (viewsUsedInAa == null || viewsUsedInAa.contains(dt.name)) {
                            gatherWithClauses(dt, totalsContext)
                        } else {
                            // careful here if we aren't accounting for persistent things correctly
                            listOf<String>()
                        }
                    }
                    when {
                        // distinct removes clauses gathered more than once through shared
                        // dependencies while keeping the first occurrence, so dependencies stay
                        // ahead of the tables that use them.
                        withs.isNotEmpty() -> "WITH " + withs.distinct().joinToString("  ,  ")
                        else -> ""
                    }
                }
                else -> {
                    ""
                }
            }
        }

        private fun gatherWithClauses(dt: DerivedTable, totalsContext: QueryParams.TotalsContext): List<String> {
            // A persistent derived table returns nothing, and its dependencies are not visited
            // either.
            if (dt.isPersistent()) {
                // persistent dt's referenced by this dt will be taken care of
                // that dt's with clauses are not needed for this dt
                return listOf()
            }

            // Liquid derived tables render for any totals context; every other derived table can
            // only render MAIN and throws AssertionError for any other context.
            val myWith = if (dt is Preprocessor.DerivedTableWithLiquid) {
                dt.sqlForWithClause(totalsContext)
            } else if (totalsContext == QueryParams.TotalsContext.MAIN) {
                dt.sqlForWithClause()
            } else {
                throw AssertionError("Should not ask to render non-MAIN totals context outside of prepare")
            }

            // Dependencies are gathered recursively before this table's own clause is appended, so
            // each CTE comes after the ones it refers to.
            val childWiths = dt.dependsOnDerivedTables().flatMap {
                this.gatherWithClauses(it, totalsContext)
            }

            return if (myWith != null) {
                childWiths + myWith
            } else {
                childWiths
            }
        }
    }
}
