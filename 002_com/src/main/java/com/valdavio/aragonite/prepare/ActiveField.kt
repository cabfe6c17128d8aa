/*
 * Wraps one explore field for a single query and turns it into the SQL fragments that other fields
 * and the query builder ask for. The constructor resolves the measure SQL, timezone, location
 * components and preprocessed SQL from the field type and the query parameters. Liquid rendering
 * and most derived SQL are computed lazily on first use through the supplied renderLiquid
 * function. Callers then use referenceSql for a fragment typed to the referencing context,
 * getAsParameter for a parameter value, or the totals-context methods for variants of contextual
 * liquid. Problems go to the shared error collector and mostly yield an empty string or "FAIL"
 * instead of an exception.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlErrorTemplate.*
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import com.valdavio.lookml_common.LookmlUtils
import java.util.UUID

/**
 * Per-query view of baseField. preprocessedSqlSpecified may hold several SQL parts joined by
 * LookmlField partitions (two for location, two for duration, four for distance), which the
 * initializers below split apart. The combination isOuter && !baseViewIsOuter is what turns count
 * measures into counts over the distinct key. renderLiquid is called lazily, so constructing an
 * instance renders nothing.
 */
class ActiveField(
    val explore: LookmlExplore,
    val baseField: Field,
    preprocessedSqlSpecified: String,
    originalMeasureSqlForCalciteSpecified: String?,
    private val dependsOnFieldNames: List<String>,
    private val queryParams: QueryParams,
    private val errorCollector: LookmlErrorCollector,
    private val isOuter: Boolean,
    baseViewIsOuter: Boolean,
    val sqlDistinctKey: String?,
    locale: String?,
    private val renderLiquid: (String) -> LookmlLiquidRenderer.MultiContextLiquidRenderResult,
) {
    /**
     * Chooses the SQL a measure aggregates over. A filtered count counts sqlDistinctKey, or the
     * constant 1 when there is no key. Every other non-count type keeps the specified SQL. An
     * unfiltered count on an outer field over a non-outer base view switches to the distinct key.
     * Any remaining count keeps the specified SQL.
     */
    private val originalMeasureSqlForCalcite: String? = if (
        baseField.filters != null && baseField.type == LookmlFieldType.COUNT
    ) {
        // For example, a filtered count with key orders.id yields "orders.id"; without a key it
        // yields "1".
        sqlDistinctKey ?: "1"
    } else {
        when {
            // Non-count types always take the caller's SQL here, even when filters are present.
            baseField.type != LookmlFieldType.COUNT -> originalMeasureSqlForCalciteSpecified
            // An outer count over a non-outer view needs a key to count rows once each; this
            // branch picks it or reports its absence.
            isOuter && !baseViewIsOuter -> when {
                sqlDistinctKey != null -> sqlDistinctKey
                else -> {
                    // The missing-key issue is only reported for fields that come from a view,
                    // because only those carry a view name and source location for the message.
                    // Other fields fall through silently.
                    if (baseField is FieldFromView) {
                        errorCollector.addIssueFromTemplate(
                            template = LookmlErrorTemplate.ONE_TO_MANY_COUNT_WITHOUT_PK,
                            fileAndLineNum = baseField.fileAndLineNum,
                            templateArgs = listOf(baseField.viewName),
                        )
                    }

                    // With no key, the count keeps its specified SQL after the issue is recorded,
                    // so later steps still have something to render.
                    originalMeasureSqlForCalciteSpecified
                }
            }

            else -> originalMeasureSqlForCalciteSpecified
        }
    }

    /**
     * Fields with convertTz use the query's timezone; all others stay in the database timezone of
     * the explore. Every date conversion below receives this value.
     */
    val queryTimezone = if (baseField.convertTz) {
        queryParams.queryTimezone
    } else {
        explore.dbTimezone
    }

    /**
     * A location field's SQL holds latitude and longitude joined by LOCATION_PARTITION. The first
     * and last pieces become the two components. If the partition is missing, both components are
     * the whole string. Every other type gets null.
     */
    val componentSqls: Map<String, String>? = if (baseField.type == LookmlFieldType.LOCATION) {
        // Keys used here are read back by the location branch of preprocessedSql and by the
        // LATITUDE and LONGITUDE references.
        mapOf(
            "sql_latitude" to preprocessedSqlSpecified.split(LookmlField.LOCATION_PARTITION).first(),
            "sql_longitude" to preprocessedSqlSpecified.split(LookmlField.LOCATION_PARTITION).last(),
        )
    } else {
        null
    }

    /**
     * Branch order matters. The outer-count case is tested first, so a count never falls into the
     * later type branches.
     */
    val preprocessedSql: String = when {
        // For example, an outer count with distinct key orders.id becomes "COUNT(orders.id)".
        baseField.type == LookmlFieldType.COUNT && isOuter && !baseViewIsOuter -> {
            "COUNT($originalMeasureSqlForCalcite)"
        }

        // Duration types are rewritten into a dialect date difference between their two
        // partitioned endpoints.
        baseField.type.isDuration() -> preparedSqlForDurationFields(preprocessedSqlSpecified)
        // The componentSqls check is always true for LOCATION, since the initializer above builds
        // the map for that type.
        baseField.type == LookmlFieldType.LOCATION && componentSqls != null -> {
            // The bin level comes from the query filter on the field named by binLevelField. A
            // missing filter or a value that does not parse as an Int leaves it null. For example,
            // a filter value of "7" gives 7; "seven" gives null.
            val binLevel = baseField.binLevelField?.let {
                queryParams.filters[it]?.toIntOrNull()
            }
            // With a bin level the location is rendered as geo tile coordinates; without one it is
            // a plain location built from the two components.
            if (binLevel != null) {
                explore.htDialect.sqlGeoTileCoordinatesString(
                    componentSqls["sql_latitude"],
                    componentSqls["sql_longitude"],
                    binLevel,
                )
            } else {
                explore.htDialect.sqlLocation(
                    componentSqls["sql_latitude"],
                    componentSqls["sql_longitude"],
                )
            }
        }

        // Distance fields are built from four partitioned parts; on any setup problem they become
        // "FAIL".
        baseField.type == LookmlFieldType.DISTANCE -> preparedSqlForDistanceFields(preprocessedSqlSpecified)
        else -> preprocessedSqlSpecified
    }

    /**
     * Rendered once on first access and shared by every reference method. Later changes to
     * preprocessedSql cannot reach it, because that value is fixed at construction.
     */
    private val liquidRenderedSqlResult by lazy { renderLiquid(preprocessedSql) }

    /**
     * Datetime-aware SQL used for DATETIME references and as the input of date string references.
     */
    private val rawReferenceSql: String by lazy {
        // asTimeStamp = true makes wrappedSql treat the value as a timestamp.
        val typedSql = explore.sqlGenerationHelper.wrappedSql(
            preparedSql = liquidRenderedSqlResult.mainResult,
            baseField = baseField,
            queryTimezone = queryTimezone,
            asTimeStamp = true,
        )

        // DATE_TIME keeps the rendered SQL as is. Other datetime types are wrapped and then
        // converted from query-timestamp form back to database-timestamp form. Non-datetime types
        // just take the wrapped SQL.
        if (baseField.type.baseType == LookmlFieldBaseType.DATETIME) {
            if (baseField.type == LookmlFieldType.DATE_TIME) {
                liquidRenderedSqlResult.mainResult
            } else {
                explore.sqlGenerationHelper.queryTimestampToDbTimestamp(typedSql, baseField, queryTimezone)
            }
        } else {
            typedSql
        }
    }

    /**
     * Fields from a view render their label for the locale and fall back to a titleized field name
     * when rendering returns null. Other fields use the raw label value unrendered.
     */
    val label: String = if (baseField is FieldFromView) {
        baseField.label.renderString(locale, errorCollector, baseField.fileAndLineNum)
            ?: LookmlUtils.lookerTitleize(baseField.name)
    } else {
        baseField.label.rawValue()
    }

    /**
     * SQL used when the field has a contingent (symmetric-aggregate) type. Count-distinct
     * equivalents render the distinct key. Without a key they yield a fixed marker text instead of
     * failing. Every other type reuses the original measure SQL.
     */
    private val contingentOriginalSqlRendered: LookmlLiquidRenderer.MultiContextLiquidRenderResult by lazy {
        if (baseField.type.symAggEquivalentType == LookmlFieldType.COUNT_DISTINCT) {
            if (sqlDistinctKey != null) renderLiquid(sqlDistinctKey)
            else LookmlLiquidRenderer.MultiContextLiquidRenderResult.SimpleResult("ERROR_FIELD_SHOULD_HAVE_BEEN_DROPPED")
        } else {
            originalMeasureSqlForCalciteRendered
        }
    }

    /**
     * Throws AssertionError if originalMeasureSqlForCalcite is null. Because this is lazy, the
     * throw only happens on first access, never at construction.
     */
    private val originalMeasureSqlForCalciteRendered: LookmlLiquidRenderer.MultiContextLiquidRenderResult by lazy {
        renderLiquid(originalMeasureSqlForCalcite ?: throw AssertionError("measure fields must have this"))
    }

    /**
     * A getter, so the SQL is rebuilt on every access, while the liquid result and rawReferenceSql
     * it reads are computed only once.
     */
    private val stringReferenceSql: String
        get() = if (baseField.type.baseType == LookmlFieldBaseType.DATETIME) {
            // Day-level date types go through the dialect's day-as-char conversion of
            // rawReferenceSql. Year types cast the non-timestamp wrapped SQL to a string. Other
            // datetime types return the non-timestamp wrapped SQL directly.
            when (baseField.type) {
                LookmlFieldType.DATE_DATE,
                LookmlFieldType.DATE,
                -> explore.sqlGenerationHelper.htDialect.sqlDateDayAsChar(
                    rawReferenceSql,
                    baseField.datatype?.lookml(),
                )

                LookmlFieldType.DATE_FISCAL_YEAR,
                LookmlFieldType.DATE_YEAR,
                -> explore.htDialect.sqlCastToString(
                    explore.sqlGenerationHelper.wrappedSql(
                        liquidRenderedSqlResult.mainResult,
                        baseField,
                        queryTimezone,
                        false,
                    )
                )

                else -> explore.sqlGenerationHelper.wrappedSql(
                    liquidRenderedSqlResult.mainResult,
                    baseField,
                    queryTimezone,
                    false,
                )
            }
        } else if (baseField.type == LookmlFieldType.YESNO) {
            // yesno fields are turned into the dialect's yes/no string form.
            explore.htDialect.sqlToYesNo(liquidRenderedSqlResult.mainResult)
        } else if (baseField.type.isDateBased) {
            // Date-based fields that are not datetime-based go through timezone conversion,
            // truncation and, unless already string-based, a cast.
            dateSqlForStringRef(liquidRenderedSqlResult.mainResult)
        } else if (liquidRenderedSqlResult.isContextual) {
            // contextual liquid keeps the unrendered sql
            preprocessedSql
        } else {
            liquidRenderedSqlResult.mainResult
        }

    /**
     * True when the rendered liquid differs per totals context, so callers must render each totals
     * query separately.
     */
    val requiresSpecialTotalsSql get() = liquidRenderedSqlResult.isContextual

    /**
     * Picks the SQL for one totals context. An explicit sqlAggregateCondition result overrides the
     * field's own liquid result. A contextual result falls back to mainResult when the variant for
     * that context is null or the context is not one of the three totals kinds.
     */
    fun finalRenderedSqlForContext(
        totalsContext: QueryParams.TotalsContext,
        sqlAggregateCondition: LookmlLiquidRenderer.MultiContextLiquidRenderResult? = null
    ): String {
        val result = sqlAggregateCondition ?: liquidRenderedSqlResult
        return when (result) {
            is LookmlLiquidRenderer.MultiContextLiquidRenderResult.SimpleResult -> result.mainResult
            is LookmlLiquidRenderer.MultiContextLiquidRenderResult.ContextualResult -> when (totalsContext) {
                QueryParams.TotalsContext.TOTAL -> result.totalsResult ?: result.mainResult
                QueryParams.TotalsContext.ROW_TOTAL -> result.rowTotalsResult ?: result.mainResult
                QueryParams.TotalsContext.GRAND_TOTAL -> result.grandTotalsResult ?: result.mainResult
                else -> result.mainResult
            }
        }
    }

    /**
     * Renders the condition text through liquid and then selects the variant for totalsContext. A
     * null condition gives null without rendering anything.
     */
    fun finalRenderedSqlAggregateConditionForContext(
        sqlAggregateCondition: String?,
        totalsContext: QueryParams.TotalsContext,
    ) = sqlAggregateCondition?.let { finalRenderedSqlForContext(totalsContext, renderLiquid(it)) }

    /**
     * Depth-first walk over the declared dependencies, collecting every dependency whose
     * contingent type needs a distinct key but has none. building is the shared accumulator; the
     * same set is returned. Duplicates collapse because ActiveField uses identity equality.
     */
    fun nonOuterDependencies(
        preprocessor: Preprocessor,
        building: MutableSet<ActiveField> = mutableSetOf()
    ): Collection<ActiveField> {
        for (fName in dependsOnFieldNames) {
            // Precondition: every name in dependsOnFieldNames must activate, otherwise the !!
            // throws NullPointerException.
            val aField = preprocessor.activateField(fName)!!

            if (LookmlFieldType.isRequiresDistinctKeyType(aField.contingentType()) && aField.sqlDistinctKey == null) {
                building += aField
            }

            // The recursion runs whether or not aField was added, so keyless fields nested deeper
            // are still found.
            aField.nonOuterDependencies(preprocessor, building)
        }
        return building
    }

    /**
     * Both checks delegate to queryParams by the field's plain name.
     */
    val isFiltered: Boolean get() = queryParams.fieldIsFiltered(baseField.name)

    fun isSelected(totalsContext: QueryParams.TotalsContext) = queryParams.fieldIsSelected(
        fieldName = baseField.name,
        totalsContext = totalsContext,
    )

    //todo check that all filter values for non-parameters are quoted
    fun getAsParameter(): Any {
        // Non-LookmlField fields, or fields without a default, use an empty default value.
        val defaultValue = (baseField as? LookmlField)?.defaultValue.orEmpty()
        // Returns Any because the NUMBER branch can return an Int. Every other branch, and every
        // error path, returns a String.
        return when (baseField.type) {
            LookmlFieldType.STRING -> {
                // A query filter on this field wins over the field's default value.
                val rawFilterVal = queryParams.filters.getOrDefault(baseField.name, defaultValue)
                // Only parameter fields are parsed into filter definitions. The checks below
                // report problems but do not change the value that is returned.
                val filterDefs = if ((baseField as? LookmlField)?.isParameter == true) {
                    explore.sqlGenerationHelper.generateFilter(
                        baseField,
                        rawFilterVal,
                        queryTimezone,
                        errorCollector,
                    )
                } else {
                    null
                }
                // More than one definition means several values were supplied. A definition with
                // literal "false" means the value was not a plain string. Only the first of these
                // two checks that matches is reported.
                if (!filterDefs?.definitions.isNullOrEmpty()) {
                    if (filterDefs!!.definitions.size > 1) {
                        errorCollector.addIssueFromTemplate(
                            MULTIPLE_VALUES_IN_PARAM,
                            templateArgs = listOf(baseField.name),
                        )
                    } else if (filterDefs.definitions.any { it["literal"] == "false" }) {
                        errorCollector.addIssueFromTemplate(
                            NON_LITERAL_STRING_IN_PARAM,
                            templateArgs = listOf(baseField.name),
                        )
                    }
                }
                // Surrounding double quotes are stripped and escapes removed before quoting. For
                // example, "a^b" in quotes becomes a^b, then ab, and is then quoted by the
                // dialect. A blank value is quoted unchanged.
                if (rawFilterVal.isNotBlank())
                    explore.htDialect.quoteLiteral(removeAllEscapes(rawFilterVal.removeSurrounding("\"")))
                else
                    explore.htDialect.quoteLiteral(rawFilterVal)
            }

            // Unquoted values are inserted without quoting, so after escapes are removed they must
            // fully match UNQUOTED_FILTER_REGEX. Otherwise the issue is reported and an empty
            // string is returned.
            LookmlFieldType.UNQUOTED -> {
                val rawFilterVal = queryParams.filters.getOrDefault(baseField.name, defaultValue)
                if (rawFilterVal.isNotBlank()) {
                    val escapedFilterVal = removeAllEscapes(rawFilterVal)
                    // For example, my_view.col_1 matches, while "a b" or "x;y" does not.
                    if (UNQUOTED_FILTER_REGEX.matches(escapedFilterVal)) {
                        escapedFilterVal
                    } else {
                        errorCollector.addIssueFromTemplate(
                            BAD_CHARACTER_IN_UNQUOTED_FILTER,
                            templateArgs = listOf(baseField.name),
                        )
                        ""
                    }
                } else {
                    // A blank value is returned as is, without a regex check.
                    rawFilterVal
                }
            }

            LookmlFieldType.NUMBER -> {
                // The cast throws ClassCastException for any NUMBER field that is not a
                // LookmlField.
                val numField = baseField as LookmlField
                if (!numField.isParameter) {
                    errorCollector.addIssueFromTemplate(
                        CANNOT_USE_NON_PARAM_NUMBER_FIELD,
                        templateArgs = listOf(baseField.name),
                    )
                    // Non-parameter number fields are rejected before any filter is read.
                    return ""
                }

                // An empty default becomes the text NULL, so an unset parameter renders as SQL
                // NULL.
                val rawFilterVal = queryParams.filters.getOrDefault(
                    baseField.name,
                    defaultValue.ifEmpty { "NULL" },
                )

                // Only whole numbers parse. For example, "42" returns the Int 42, "NULL" returns
                // the text NULL, and "4.2" or "1e3" reports the issue and returns an empty string.
                rawFilterVal.toIntOrNull() ?: if (rawFilterVal == "NULL") {
                    rawFilterVal
                } else {
                    errorCollector.addIssueFromTemplate(
                        NUMBER_PARAM_FILTER_MUST_BE_SIMPLE,
                        templateArgs = listOf(baseField.name),
                    )
                    ""
                }
            }

            LookmlFieldType.DATE -> {
                // Same shape as the NUMBER branch: the cast can throw, and non-parameter date
                // fields return an empty string after reporting.
                val dateField = baseField as LookmlField
                if (!dateField.isParameter) {
                    errorCollector.addIssueFromTemplate(
                        CANNOT_USE_NON_PARAM_DATE_FIELD,
                        templateArgs = listOf(baseField.name),
                    )
                    return ""
                }
                val rawFilterVal = queryParams.filters.getOrDefault(baseField.name, defaultValue)
                // Blank or NULL values skip the dialect and yield NULL. Any other value is turned
                // into a date literal using the model's timezone, fiscal-month and week-start
                // settings.
                val dateSql = if (rawFilterVal.isNotBlank() && rawFilterVal != "NULL") {
                    explore.sqlGenerationHelper.htDialect.inferLiteralizeDate(
                        rawFilterVal,
                        explore.model.dbTimezone,
                        queryParams.queryTimezone,
                        baseField.datatype?.lookml(),
                        explore.model.fiscalMonthOffset,
                        explore.model.weekStartOffset,
                    ).also {
                        // A literalization result of NULL means the value was not a literal date.
                        // The issue is reported, but NULL is still returned.
                        if (it == "NULL") errorCollector.addIssueFromTemplate(
                            DATE_PARAM_FILTER_MUST_BE_LITERAL,
                            templateArgs = listOf(baseField.name),
                        )
                    }
                } else {
                    "NULL"
                }

                return dateSql
            }

            // A value of exactly "yes" renders the dialect's true value. Anything that does not
            // match YESNO_REGEX, or whose matched text upper-cased is not "YES", renders false. An
            // unset yesno parameter with no default is therefore false.
            LookmlFieldType.YESNO -> {
                (YESNO_REGEX.find(
                    queryParams.filters.getOrDefault(baseField.name, defaultValue)
                )?.value?.uppercase() == "YES").let {
                    if (it) explore.sqlGenerationHelper.htDialect.sqlTrue()
                    else explore.sqlGenerationHelper.htDialect.sqlFalse()
                }
            }

            else -> TODO("getAsParameter not yet implemented for ${baseField.type}")
        }
    }

    /**
     * Picks the totals-context variant of the contingent SQL, rendering it on first use.
     */
    fun contingentOriginalSql(totalsContext: QueryParams.TotalsContext): String {
        return contingentOriginalSqlRendered.forContext(totalsContext)
    }

    /**
     * Non-measures always get null. Measures with a contingent type use the contingent SQL; the
     * rest use the original measure SQL, which asserts that SQL exists.
     */
    fun originalSqlForCalcite(totalsContext: QueryParams.TotalsContext): String? {
        return if (baseField.isMeasure) {
            if (contingentType() != null) {
                contingentOriginalSql(totalsContext)
            } else {
                originalMeasureSqlForCalciteRendered.forContext(totalsContext)
            }
        } else {
            null
        }
    }

    /**
     * Outer fields never have a contingent type. Other fields take the symmetric-aggregate
     * equivalent of their type, which may itself be null.
     */
    fun contingentType() = if (isOuter) {
        null
    } else {
        baseField.type.symAggEquivalentType
    }

    //todo account for filters
    fun referenceSql(
        refType: LookmlObjectTypes.ReferenceType?,
        referencingFileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        referencedBy: ReferencingObject? = null,
    ): String {
        // A missing refType falls back to the type's default. When there is no default either, the
        // field cannot be referenced without an explicit type. The issue is reported and an empty
        // string is returned.
        val refTypeWithDefault = refType ?: baseField.type.getDefaultReferenceType()
        return if (refTypeWithDefault == null) {
            // If the type has valid reference forms, the message lists them; otherwise the field
            // cannot be referenced at all.
            val validReferences = baseField.type.formattedValidReferences(baseField.name)
            if (validReferences.isEmpty()) {
                errorCollector.addIssueFromTemplate(
                    template = FIELD_CANNOT_BE_REFERENCED,
                    fileAndLineNum = referencingFileAndLineNum,
                    templateArgs = listOf(baseField.type.lookmlName()),
                    fieldName = (referencedBy as? FieldFromView)?.name
                )
            } else {
                errorCollector.addIssueFromTemplate(
                    template = FIELD_CANNOT_BE_REFERENCED_DIRECTLY,
                    fileAndLineNum = referencingFileAndLineNum,
                    templateArgs = listOf(baseField.type.lookmlName(), validReferences),
                    fieldName = (referencedBy as? FieldFromView)?.name
                )
            }
            ""
        } else {
            when (refTypeWithDefault) {
                // Date references are allowed only on datetime-based fields. They truncate the
                // converted SQL to a date.
                ReferenceType.DATE -> {
                    if (baseField.type.baseType == LookmlFieldBaseType.DATETIME) {
                        explore.htDialect.sqlDateTruncToDate(
                            dateSqlForDateRef(liquidRenderedSqlResult.mainResult),
                            baseField.datatype?.lookml(),
                        )
                    } else {
                        errorCollector.addIssueFromTemplate(
                            template = INVALID_REF_TYPE,
                            fileAndLineNum = referencingFileAndLineNum,
                            templateArgs = listOf(
                                baseField.type.lookmlName(),
                                "date",
                                baseField.type.formattedValidReferences(baseField.name),
                            ),
                        )
                        ""
                    }
                }

                // Datetime references reuse rawReferenceSql, so they share its DATE_TIME special
                // case.
                ReferenceType.DATETIME -> {
                    if (baseField.type.baseType == LookmlFieldBaseType.DATETIME) {
                        rawReferenceSql
                    } else {
                        errorCollector.addIssueFromTemplate(
                            template = INVALID_REF_TYPE,
                            fileAndLineNum = referencingFileAndLineNum,
                            templateArgs = listOf(
                                baseField.type.lookmlName(),
                                "datetime",
                                baseField.type.formattedValidReferences(baseField.name),
                            ),
                        )
                        ""
                    }
                }

                // String references: numbers are cast; the three date types below depend on
                // whether they are used inside an expression; everything else uses
                // stringReferenceSql.
                ReferenceType.STRING -> {
                    when (baseField.type) {
                        // The cast is applied to rawReferenceSql, which for a NUMBER field is the
                        // wrapped, rendered SQL.
                        LookmlFieldType.NUMBER -> explore.sqlGenerationHelper.htDialect.sqlCastToString(rawReferenceSql)

                        LookmlFieldType.DATE_YEAR,
                        LookmlFieldType.DATE_FISCAL_YEAR,
                        LookmlFieldType.DATE_DATE,
                            -> {
                            // referencedBy == null indicates that the dimension
                            // is "standalone" and not being used in any expression
                            if (referencedBy == null) {
                                // A standalone year or date dimension keeps wrappedSql's default
                                // form with no string cast.
                                explore.sqlGenerationHelper.wrappedSql(
                                    liquidRenderedSqlResult.mainResult,
                                    baseField,
                                    queryTimezone,
                                )
                            } else {
                                stringReferenceSql
                            }
                        }

                        else -> stringReferenceSql
                    }
                }

                // Number references pass numeric SQL through, convert and truncate date-based
                // numbers, map yesno to a number, and accept year types. Any other type reports an
                // invalid reference type.
                ReferenceType.NUMBER -> {
                    when (baseField.type.baseType) {
                        LookmlFieldBaseType.NUMBER -> if (baseField.type.isDateBased) {
                            dateSqlForNumberRef(liquidRenderedSqlResult.mainResult)
                        } else {
                            liquidRenderedSqlResult.mainResult
                        }

                        else -> if (baseField.type == LookmlFieldType.YESNO) {
                            explore.htDialect.sqlTruthyToBooleanNumber(liquidRenderedSqlResult.mainResult)
                        } else if (baseField.type == LookmlFieldType.DATE_FISCAL_YEAR
                            || baseField.type == LookmlFieldType.DATE_YEAR
                        ) {
                            dateSqlForNumberRef(liquidRenderedSqlResult.mainResult)
                        } else {
                            errorCollector.addIssueFromTemplate(
                                template = INVALID_REF_TYPE,
                                fileAndLineNum = referencingFileAndLineNum,
                                templateArgs = listOf(
                                    baseField.type.lookmlName(),
                                    "number",
                                    baseField.type.formattedValidReferences(baseField.name),
                                ),
                            )
                            ""
                        }
                    }
                }

                // Unknown reference types take the wrapped rendered SQL without any type-specific
                // conversion.
                ReferenceType.UNKNOWN -> {
                    explore.sqlGenerationHelper.wrappedSql(
                        liquidRenderedSqlResult.mainResult,
                        baseField,
                        queryTimezone,
                    )
                }
                // Boolean references need both a yesno field and a dialect that supports booleans;
                // each case reports a different issue when it fails.
                ReferenceType.BOOLEAN -> when (baseField.type) {
                    LookmlFieldType.YESNO -> explore.htDialect.supportsBooleans().let {
                        if (it) {
                            explore.htDialect.sqlTruthyToBoolean(liquidRenderedSqlResult.mainResult)
                        } else {
                            errorCollector.addIssueFromTemplate(
                                template = DIALECT_DOES_NOT_SUPPORT_BOOLEAN_REFERENCES,
                                fileAndLineNum = referencingFileAndLineNum,
                                templateArgs = listOf(explore.htDialect.label),
                            )
                            ""
                        }
                    }

                    else -> {
                        errorCollector.addIssueFromTemplate(
                            template = INVALID_REF_TYPE,
                            fileAndLineNum = referencingFileAndLineNum,
                            templateArgs = listOf(
                                baseField.type.lookmlName(),
                                "boolean",
                                baseField.type.formattedValidReferences(baseField.name),
                            ),
                        )
                        ""
                    }
                }

                // componentSqls is never null here, because the LOCATION branch is the only one
                // that reads it and the constructor always builds it for that type.
                ReferenceType.LATITUDE -> {
                    if (baseField.type == LookmlFieldType.LOCATION) {
                        componentSqls!!.getValue("sql_latitude")
                    } else {
                        // Distance fields build their SQL from their own partitioned parts, so a
                        // location-component reference from them gets an empty string without an
                        // issue. Any other referencer, including none, gets the issue reported.
                        val referencingField = explore.fieldMap[referencedBy?.name]
                        // distance fields may reference location components
                        if (referencingField?.type != LookmlFieldType.DISTANCE) {
                            errorCollector.addIssueFromTemplate(
                                template = INVALID_REF_TYPE,
                                fileAndLineNum = referencingFileAndLineNum,
                                templateArgs = listOf(
                                    baseField.type.lookmlName(),
                                    "location",
                                    baseField.type.formattedValidReferences(baseField.name),
                                ),
                            )
                        }
                        ""
                    }
                }

                // Mirrors the LATITUDE branch for the longitude component.
                ReferenceType.LONGITUDE -> {
                    if (baseField.type == LookmlFieldType.LOCATION) {
                        componentSqls!!.getValue("sql_longitude")
                    } else {
                        val referencingField = explore.fieldMap[referencedBy?.name]
                        // distance fields may reference location components
                        if (referencingField?.type != LookmlFieldType.DISTANCE) {
                            errorCollector.addIssueFromTemplate(
                                template = INVALID_REF_TYPE,
                                fileAndLineNum = referencingFileAndLineNum,
                                templateArgs = listOf(
                                    baseField.type.lookmlName(),
                                    "location",
                                    baseField.type.formattedValidReferences(baseField.name),
                                ),
                            )
                        }
                        ""
                    }
                }

                // Datetime fields return preprocessedSql, which has not been rendered through
                // liquid. Other types recurse once with a null type so the default reference type
                // applies.
                ReferenceType.FILTER -> {
                    when (baseField.type.baseType) {
                        LookmlFieldBaseType.DATETIME -> {
                            // todo split this into actual filter, requires parsing a partial lexp
                            preprocessedSql
                        }

                        else -> {
                            referenceSql(null, referencingFileAndLineNum, referencedBy)
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns one start/end pair per date filter definition, where either end may be null for an
     * open range. Non-datetime fields, or a null generation result, give an empty list. The three
     * numeric/null arguments are passed as 0, 0 and null.
     */
    fun getBoundaries(filterVal: String): List<Pair<String?, String?>> {
        if (baseField.type.baseType != LookmlFieldBaseType.DATETIME) {
            return listOf()
        }
        return explore.htDialect.generateDateFilterSqlAndDefinition(
            filterVal,
            preprocessedSql,
            baseField.convertTz,
            explore.dbTimezone,
            queryTimezone,
            baseField.datatype?.toString()?.lowercase(),
            0,
            0,
            null,
        )?.definitions?.mapIndexed { idx, it ->
            when (it["type"]) {
                "between_literal", "between" -> it["start"] to it["end"]

                "compare_date" -> getBoundaries(filterVal.split(",")[idx]).let { it.first() }

                "compare" -> if (it["comparator"] == "<") {
                    // For example, a compare definition with comparator < and date D gives (null,
                    // D). Any other comparator gives (D, null).
                    null to it["date"]
                } else {
                    it["date"] to null
                }

                else -> null to null
            }
        } ?: listOf()
    }


    /**
     * Converts the date from the database timezone to the query timezone, truncates it to the
     * field's granularity, and casts the result to a string unless the base type already is
     * STRING.
     */
    private fun dateSqlForStringRef(sql: String): String {
        val possiblyConvertedSql = explore.sqlGenerationHelper.dbDateToQueryDate(
            dateSql = sql,
            baseField = baseField,
            queryTimezone = queryTimezone,
        )
        val truncatedDateSql = explore.sqlGenerationHelper.truncateDateSql(
            possiblyConvertedSql,
            baseField,
            false,
        )
        // Only a STRING base type skips the cast. A NUMBER-based date, for example, is cast.
        return when (baseField.type.baseType) {
            LookmlFieldBaseType.STRING -> {
                truncatedDateSql
            }
            else -> {
                explore.htDialect.sqlCastToString(truncatedDateSql)
            }
        }
    }

    /**
     * Exact date and time types, and millisecond types, get timezone conversion only. Other date
     * types are wrapped as timestamps instead, leaving truncation to the caller's
     * sqlDateTruncToDate.
     */
    private fun dateSqlForDateRef(sql: String): String {
        return when (baseField.type) {
            LookmlFieldType.DATE,
            LookmlFieldType.DATE_DATE,
            LookmlFieldType.DATE_HOUR,
            LookmlFieldType.DATE_MINUTE,
            LookmlFieldType.DATETIME,
            LookmlFieldType.DATE_TIME,
            LookmlFieldType.DATE_SECOND,
            LookmlFieldType.DATE_MICROSECOND,
                -> explore.sqlGenerationHelper.dbDateToQueryDate(
                dateSql = sql,
                baseField = baseField,
                queryTimezone = queryTimezone,
            )

            else -> if (baseField.type.isMillisecond) {
                explore.sqlGenerationHelper.dbDateToQueryDate(
                    dateSql = sql,
                    baseField = baseField,
                    queryTimezone = queryTimezone,
                )
            } else {
                explore.sqlGenerationHelper.wrappedSql(
                    sql,
                    baseField,
                    queryTimezone,
                    true,
                )
            }
        }
    }

    /**
     * Same conversion and truncation as dateSqlForStringRef, but with no string cast, so numeric
     * date parts stay numeric.
     */
    private fun dateSqlForNumberRef(sql: String): String {
        val possiblyConvertedSql = explore.sqlGenerationHelper.dbDateToQueryDate(
            dateSql = sql,
            baseField = baseField,
            queryTimezone = queryTimezone,
        )
        return explore.sqlGenerationHelper.truncateDateSql(
            possiblyConvertedSql,
            baseField,
            false,
        )
    }

    /**
     * Builds the AND of a measure's filters and filter expression. Only built-in numeric
     * aggregates that have at least one of them get a condition; everything else returns null.
     */
    fun sqlAggregateFilterCondition(parsedParams: SmartQueryParams, lexpHandler: LexpHandler): String? {
        fun filterExpressionSql(filterVal: String?) = parsedParams.filterExpressionSql(
            filterVal,
            lexpHandler,
            forField = baseField,
        )
        val filters = baseField.filters
        val filterExpression = baseField.filterExpression

        return if (baseField.type.isBuiltInNumericAggregate && (filters != null || filterExpression != null)) {
            val parsedFilters = filters?.map {
                // Filter keys are qualified with this field's view name before lookup. A key that
                // matches no field contributes the literal FAIL instead of being dropped.
                val field = explore.getField(LookmlExplore.qualifiedName(it.key, baseField.viewName))
                if (field != null) {
                    explore.sqlGenerationHelper.generateFilter(
                        // in order to reference fields from other views, the filters have to be fully qualified
                        fieldForFilter = field,
                        filterVal = it.value,
                        queryTimezone = queryTimezone,
                        errorCollector = errorCollector,
                    ).sql
                } else {
                    "FAIL"
                }
            }.orEmpty().toMutableList()

            // The filter expression is appended after the per-field filters. For a LookmlField it
            // is first passed through subTableRefs.
            filterExpressionSql(filterExpression)?.let {
                parsedFilters += if (baseField is LookmlField) {
                    baseField.subTableRefs(it, explore)
                } else {
                    it
                }
            }

            // For example, two filters and one expression give three conditions joined by
            // andExpressions.
            ExploreSqlGenerationHelper.andExpressions(parsedFilters)
        } else {
            null
        }
    }

    /**
     * The duration SQL holds start and end joined by DURATION_PARTITION. The first and last pieces
     * are both converted to query-timezone dates before the dialect date difference is taken.
     */
    private fun preparedSqlForDurationFields(sqlParts: String): String {
        val sqlComponents = sqlParts.split(LookmlField.DURATION_PARTITION)
        val sqlStart = explore.sqlGenerationHelper.dbDateToQueryDate(
            sqlComponents.first(),
            baseField,
            queryTimezone,
            true,
        )
        val sqlEnd = explore.sqlGenerationHelper.dbDateToQueryDate(
            sqlComponents.last(),
            baseField,
            queryTimezone,
            true,
        )
        // Each duration type maps to the unit name given to sqlDateDiff. For example,
        // DURATION_WEEK passes "week". Any other type yields an empty string.
        return when (baseField.type) {
            LookmlFieldType.DURATION_SECOND -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "second",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_MINUTE -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "minute",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_HOUR -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "hour",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_DAY -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "day",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_WEEK -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "week",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_MONTH -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "month",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_QUARTER -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "quarter",
                    baseField.datatype?.lookml(),
                )
            }

            LookmlFieldType.DURATION_YEAR -> {
                explore.htDialect.sqlDateDiff(
                    sqlStart,
                    sqlEnd,
                    "year",
                    baseField.datatype?.lookml(),
                )
            }

            else -> ""
        }
    }

    /**
     * Throws ClassCastException if the field is not a LookmlField. A missing start or end location
     * name returns FAIL without any issue being reported.
     */
    private fun preparedSqlForDistanceFields(sqlParts: String): String {
        val lookmlField = baseField as LookmlField
        val startLocationField = lookmlField.startLocationField
        val endLocationField = lookmlField.endLocationField

        if (startLocationField == null || endLocationField == null){
            return "FAIL"
        }

        val startField = explore.fieldMap[startLocationField]
        val endField = explore.fieldMap[endLocationField]

        // Checks run in order (start exists, end exists, start is a location, end is a location),
        // and only the first failure is reported.
        return when {
            startField == null -> {
                errorCollector.addIssueFromTemplate(
                    UNKNOWN_START_LOCATION_FIELD,
                    lookmlField.fileAndLineNum,
                    listOf(startLocationField),
                )
                "FAIL"
            }
            endField == null -> {
                errorCollector.addIssueFromTemplate(
                    UNKNOWN_END_LOCATION_FIELD,
                    lookmlField.fileAndLineNum,
                    listOf(endLocationField),
                )
                "FAIL"
            }
            startField.type != LookmlFieldType.LOCATION -> {
                errorCollector.addIssueFromTemplate(
                    START_LOCATION_FIELD_MUST_BE_LOCATION,
                    lookmlField.fileAndLineNum,
                    listOf(startLocationField),
                )
                "FAIL"
            }
            endField.type != LookmlFieldType.LOCATION -> {
                errorCollector.addIssueFromTemplate(
                    END_LOCATION_FIELD_MUST_BE_LOCATION,
                    lookmlField.fileAndLineNum,
                    listOf(endLocationField),
                )
                "FAIL"
            }
            else -> {
                // Destructuring needs at least four partitioned parts (start latitude, start
                // longitude, end latitude, end longitude); fewer throws IndexOutOfBoundsException.
                val (startLat, startLong, endLat, endLong) = sqlParts.split(LookmlField.DISTANCE_PARTITION)
                val km = explore.htDialect.sqlDistanceSphericalLawOfCosinesKm(startLat, startLong, endLat, endLong)

                // The dialect returns kilometres. Other units divide that result by the unit's
                // toKm factor, wrapped in parentheses so it can be embedded safely in larger
                // expressions.
                if (lookmlField.units == LookmlObjectTypes.DistanceUnits.KILOMETERS) {
                    km
                } else {
                    "(($km) / ${lookmlField.units?.toKm})"
                }
            }
        }
    }
    
    companion object {
        /**
         * Case-sensitive and anchored: only lowercase yes or no, optionally padded with
         * whitespace, matches.
         */
        val YESNO_REGEX = Regex("^\\s*(?<yesno>yes|no)\\s*$")
        /**
         * One or more word characters, dollar signs or dots, with nothing else allowed.
         */
        val UNQUOTED_FILTER_REGEX = Regex("^[\\w$.]+$")
        private const val ARAGONITE_ESCAPE = "^"
        private const val ESCAPED_ESCAPE = "$ARAGONITE_ESCAPE$ARAGONITE_ESCAPE"
        /**
         * Random per class load, so it cannot collide with a fixed pattern in filter values while
         * ESCAPED_ESCAPE is hidden behind it.
         */
        private val PLACEHOLDER = UUID.randomUUID().toString()
        /**
         * Doubled escapes are hidden first, every remaining single escape is removed, and each
         * doubled one then becomes a single escape. For example, a^^b^c becomes a<P>b^c, then
         * a<P>bc, then a^^bc, and finally a^bc.
         */
        private fun removeAllEscapes(value: String) = value.maskDisabledEscapes {
            it.replace(ARAGONITE_ESCAPE, "")
        }.replace(ESCAPED_ESCAPE, ARAGONITE_ESCAPE)

        /**
         * Replaces every ESCAPED_ESCAPE with PLACEHOLDER, applies function, then restores
         * ESCAPED_ESCAPE. function therefore never sees doubled escapes.
         */
        private fun String.maskDisabledEscapes(function: (String) -> String): String = replace(
            oldValue = ESCAPED_ESCAPE,
            newValue = PLACEHOLDER,
        ).let(function).replace(PLACEHOLDER, ESCAPED_ESCAPE)
    }
}
