/*
 * Validates an explore definition, and builds a one-row bin-extents request when a query filters
 * on a location bin level. validate creates a fresh error collector seeded with exploreDefErrors,
 * and a Preprocessor with empty query params. It activates every join and field, then runs checks
 * on value formats, runtime liquid, access filters, always and conditional filters, constant SQL,
 * always joins, access grants, table SQL and join view labels. All of these checks report into
 * that one collector, which is returned as upstream errors. The private helpers resolve extent
 * fields from the query's filters and strip a main-context algebra request down to those fields.
 */
package com.valdavio.aragonite.model

import com.valdavio.algebra.Request
import com.valdavio.aragonite.Aragonite.QueryParamsFromRaw
import com.valdavio.aragonite.Aragonite.SimpleAlgebraPayload
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Explore.AccessFilter
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.LookmlErrorCollector.UpstreamLookmlErrors
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.QueryParams.TotalsContext
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.aragonite.prepare.Preprocessor.SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.lookml_common.LookmlFieldType

class LookmlExplore(
    val joinMap: Map<String, LookmlJoin>,
    override val baseView: LookmlView,
    // all fields of the explore, including excluded ones
    private val fieldMapAll: Map<String, LookmlField>,
    // fields of the explore
    val fieldMap: Map<String, LookmlField>,
    override val name: String,
    val joins: List<LookmlJoin>,
    // derived table names of the aggregate tables
    private val aggregateTableNames: List<String>,
) : Explore, ExploreProperties {

    /**
     * Finds the first filter key whose field resolves (via getField with true) to
     * LOCATION_BIN_LEVEL, and returns null when no filter matches. For a match, the bin field's
     * internallyCreatedFor and viewName are joined by qualifiedName to find the location field it
     * was built for, and that field's extent fields are returned. A bin field with null
     * internallyCreatedFor throws at the !!, and a name absent from fieldMapAll throws at
     * getValue.
     */
    private fun binningLocationExtentFields(queryParams: QueryParams): List<String>? {
        val binLocationExtentFieldsName = queryParams.filters.keys.find {
            field -> getField(field, true)?.type == LookmlFieldType.LOCATION_BIN_LEVEL
        }
        return if (binLocationExtentFieldsName !== null) {
            // Lookups go through fieldMapAll rather than fieldMap, so fields that are not in
            // fieldMap still resolve here.
            val binField = fieldMapAll.getValue(binLocationExtentFieldsName)
            val binLocationDef = fieldMapAll.getValue(
                qualifiedName(binField.internallyCreatedFor!!, binField.viewName)
            )
            LookmlField.allExtentFieldsForField(binLocationDef)
        } else {
            null
        }
    }

    /**
     * Returns null when there are no extent fields, or when algebraMaker yields no payload for
     * TotalsContext.MAIN. Otherwise the main request is copied with its pivot, totals, series and
     * aggregate-table lists emptied, maxRows set to 1, and only the extent fields selected. For
     * example, conditions keyed "v.loc" (a LOCATION field) and "v.day" keep only "v.day".
     */
    private fun makeExtentsRequest(
        algebraMaker: (TotalsContext) -> SimpleAlgebraPayload?,
        binningExtentFields: List<String>?,
    ): Request? {
        val extentFilteredRequest = if (binningExtentFields !== null) {
            algebraMaker(TotalsContext.MAIN)
                ?.request
                ?.let { request ->
                    request.copy(
                        tableChartPostPivotHideSeriesFieldsByBatch = emptyList(),
                        dashboardPivotFilters = emptyList(),
                        rowTotalsSelectFieldsAggSql = emptyList(),
                        aggregateTableNames = emptyList(),
                        tableChartSeriesFields = emptyList(),
                        sliceTotalsRequests = emptyList(),
                        maxRows = 1,
                        selectFields = binningExtentFields,
                        // Filter out conditions on location fields for the bin extents query
                        conditionDefs = request.conditionDefs.filterNot { entry ->
                            getField(entry.key, true)?.type == LookmlFieldType.LOCATION
                        },
                    )
                }
        } else {
            // no binning extent fields, no need for extents request
            null
        }
        return extentFilteredRequest
    }

    /**
     * Preprocesses sql_always_having and sql_always_where into promises, each only when its clause
     * is non-null, and returns them as (having, where). Both use the base view name and the
     * explore's file and line as context, and each gets a ReferencingObject carrying the clause
     * name for error reporting.
     */
    private fun preprocessConstantSqls(preprocessor: Preprocessor): Pair<PreprocessedSqlToBeRenderedPromise?, PreprocessedSqlToBeRenderedPromise?> {
        val sqlAlwaysHavingProm = if (this.sqlAlwaysHaving != null) {
            preprocessor.preprocessPromise(
                this.sqlAlwaysHaving,
                this.baseView.name,
                this.exploreFileAndLineNumber,
                referencingObject = object : ReferencingObject {
                    override val name = "sql_always_having"
                    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = this@LookmlExplore.exploreFileAndLineNumber
                    // The having clause reports no aggregate-reference error type.
                    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? {
                        return null
                    }
                },
            )
        } else { null }
        val sqlAlwaysWhereProm = if (this.sqlAlwaysWhere != null) {
            preprocessor.preprocessPromise(
                this.sqlAlwaysWhere,
                this.baseView.name,
                this.exploreFileAndLineNumber,
                referencingObject = object : ReferencingObject {
                    override val name = "sql_always_where"
                    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = this@LookmlExplore.exploreFileAndLineNumber
                    // The where clause reports DIMENSIONS_CANNOT_REFERENCE, which is how it
                    // differs from the having clause.
                    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? {
                        return ReferencingObject.AggregteReferenceErrorType.DIMENSIONS_CANNOT_REFERENCE
                    }
                },
            )
        } else { null }

        return Pair(sqlAlwaysHavingProm, sqlAlwaysWhereProm)
    }

    /**
     * Runs two independent groups of checks, one on the user attribute and one on the field, and
     * clears valid on any failure without stopping, so one call can record several issues. Within
     * the attribute group only the first matching branch is reported. For example, an attribute
     * that is both userEditable and valueIsHidden yields only the editable issue.
     */
    internal fun validateAccessFilter(
        accessFilter: AccessFilter,
        internalParams: QueryInternalParameters,
        errorCollector: LookmlErrorCollector,
        forValidator: Boolean = false,
    ): Boolean {
        var valid = true
        // The field must be in fieldMap; a name present only in fieldMapAll counts as unknown
        // below.
        val field = fieldMap[accessFilter.field]
        val userAttributeMap = internalParams.userAttributeMap
        val userAttributeInfo = userAttributeMap[accessFilter.userAttributeName]
        val uaValue = userAttributeInfo?.value
        // Both a null userAttributeName and a name missing from the map fall to the DNE branch,
        // with "" used as the name when it is null.
        if (userAttributeInfo != null && accessFilter.userAttributeName != null) {
            // Non-defaultable attribute with an error message is fatal, regardless of value
            if (userAttributeInfo.nonDefaultable && userAttributeInfo.errorMessage != null) {
                errorCollector.fatalError(
                    userAttributeInfo.errorMessage,
                    accessFilter.fileAndLineNumber,
                )
                valid = false
            } else if (userAttributeInfo.userEditable) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CANNOT_USE_EDITABLE_USER_ATTRIBUTE_AS_ACCESS_FILTER,
                    accessFilter.fileAndLineNumber,
                    listOf(accessFilter.userAttributeName),
                )
                valid = false
            } else if (userAttributeInfo.valueIsHidden) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.CANNOT_USE_HIDDEN_USER_ATTRIBUTE_AS_ACCESS_FILTER,
                    accessFilter.fileAndLineNumber,
                    listOf(accessFilter.userAttributeName),
                )
                valid = false
            } else if (uaValue == null && !forValidator) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.ACCESS_FILTER_WITH_NO_VALUE_FOR_USER_ATTRIBUTE,
                    accessFilter.fileAndLineNumber,
                    listOf(accessFilter.userAttributeName),
                )
                valid = false
            }
        } else {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.DNE_USER_ATTRIBUTE,
                accessFilter.fileAndLineNumber,
                listOf(accessFilter.userAttributeName ?: ""),
            )
            valid = false
        }

        // A missing field name and an unknown field name are reported with different templates.
        if (accessFilter.field == null) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.ACCESS_FILTER_MUST_SPECIFY_FIELD,
                accessFilter.fileAndLineNumber,
            )
            valid = false
        } else if (field == null) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.UNKNOWN_FIELD_FOR_ACCESS_FILTER,
                accessFilter.fileAndLineNumber,
                listOf(accessFilter.field),
            )
            valid = false
        }

        return valid
    }

    override fun validate(internalParams: QueryInternalParameters): UpstreamLookmlErrors {
        // Definition-time errors are merged first, so they come out together with the validation
        // issues below.
        val validatingErrorCollector = LookmlErrorCollectorImpl(name = this.name)
        validatingErrorCollector.mergeUpstreamErrors(exploreDefErrors)

        // Empty raw query params mean no user query drives activation; everything is activated
        // explicitly below.
        val preprocessor = Preprocessor(
            this,
            QueryParamsFromRaw(emptyMap()),
            internalParams,
            validatingErrorCollector,
        )
        // activate all joins and fields before validating
        for (joinName in joinMap.keys) {
            // Every join is activated, so the whole explore is validated and not only the joins a
            // query would touch.
            preprocessor.activateJoin(joinName)
        }

        // Fanouts are computed from active joins whose on flag is true, and outerJoins is set
        // before any field is activated.
        val activeJoins = preprocessor.activeJoins.values.filter { it.on }
        val outerJoinNames = computeJoinFanouts(activeJoins).toSet()
        preprocessor.outerJoins = outerJoinNames

        // validateFieldValueFormats
        val valueFormatValidator = ValidateValueFormat(validatingErrorCollector)
        for ((fieldMapKey, field) in fieldMap) {
            // The returned name is not used here; the call gets the validating collector.
            resolvedMaybeAliasedFieldName(fieldMapKey, validatingErrorCollector)
            // forValidator = true is passed so that activation runs in validation mode.
            preprocessor.activateField(fieldMapKey, forValidator = true)

            // validateValueFormat
            valueFormatValidator.validate(field.valueFormat, field.fileAndLineNum, field.type.baseType)
        }

        // Runtime liquid checks run in a second pass, after every field has been activated.
        for (field in fieldMap.values) {
            preprocessor.validateFieldRuntimeLiquid(field)
        }

        // Validate access filters.
        for (accessFilter in accessFilters) {
            // The boolean result is ignored, because the issues already land in
            // validatingErrorCollector.
            validateAccessFilter(accessFilter, internalParams, validatingErrorCollector, true)
        }

        alwaysFilter?.let { alwaysFilter ->
            for (field in alwaysFilter.keys) {
                validateAlwaysFilter(field, validatingErrorCollector)
            }
        }

        // Validate conditionally filters.
        conditionallyFilter?.let {
            // The explore itself is passed, and the lambda's value is not used.
            SmartQueryParams.parseAndValidateConditionalFilters(this, validatingErrorCollector)
        }

        // The returned promises are discarded.
        preprocessConstantSqls(preprocessor)

        // Always joins
        for (join in this.alwaysJoin) {
            // Each always_join name must be a key of joinMap; unknown names are reported at the
            // explore's location.
            if (!joinMap.containsKey(join)) {
                validatingErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_ALWAYS_JOIN,
                    exploreFileAndLineNumber,
                    listOf<String?>(join),
                )
            }
        }

        // Access Grants
        this.requiredAccessGrants?.let {
            for (requiredAccessGrant in it) {
                // Explore-level grants missing from the model are reported at the explore's
                // location.
                if (this.model.accessGrant(requiredAccessGrant) == null)
                    validatingErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_ACCESS_GRANT,
                        exploreFileAndLineNumber,
                        listOf(requiredAccessGrant, this.model.name),
                    )
            }
        }

        baseView.requiredAccessGrants?.let {
            for (requiredAccessGrant in it) {
                // The base view's own grants are checked against the same model but reported at
                // the view's location.
                if (this.model.accessGrant(requiredAccessGrant) == null)
                    validatingErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.UNKNOWN_ACCESS_GRANT,
                        baseView.fileAndLineNum,
                        listOf(requiredAccessGrant, this.model.name),
                    )
            }
        }

        // Preprocess SQL_TABLE_NAME looking for liquid errors.
        if (baseView.isDerivedTable) {
            // The table is loaded and required first, because the next call reads it from
            // requiredDerivedTables with getValue.
            preprocessor.loadAndRequireTable(baseView.basedOnViewName)
            preprocessor.preprocessTableSqlForErrors(
                preprocessor.requiredDerivedTables.getValue(baseView.basedOnViewName).rawSql(),
                baseView.basedOnViewName,
                baseView,
            )
        } else {
            // A non-derived base view has its sql_table_name preprocessed and rendered instead.
            preprocessor.preprocessAndRender(
                baseView.sqlTableName,
                baseView.name,
                baseView.fileAndLineNum,
            )
        }
        // Derived tables are required only after the base view's SQL has been processed.
        preprocessor.requireDerivedTables()

        // Each aggregate table name goes through loadAndRequireTable, after requireDerivedTables
        // has already run.
        val aggClauseNames = aggregateTableNames.map {
            preprocessor.loadAndRequireTable(it)
        }

        // Maps a view name (basedOnViewName) to the first join name seen for it with a declared
        // label. For example, j1 and j2 both on view "users" with a declared label: j1 is
        // recorded, and j2 is reported naming j1.
        val joinViewLabelCollisionList = mutableMapOf<String, String>()
        for (join in this.joins) {
            // if the `view_label` is defined at the top-level of the `join` then we don't need to
            // run the below check
            if (join.viewLabel?.rawValue() != null) {
                // This continue also skips the derived-table SQL check below for such joins.
                continue
            }
            val currentJoinName = join.basedOnViewName
            val currentJoin = join.view
            if (join.view.isDerivedTable) {
                // getValue requires join.view.name to already be in requiredDerivedTables; the
                // base view, by contrast, is looked up by basedOnViewName.
                preprocessor.preprocessTableSqlForErrors(
                    preprocessor.requiredDerivedTables.getValue(join.view.name).rawSql(),
                    join.view.name,
                    join.view,
                )
            }

            // check to see joins referring to the same view if they've set the `view_label` to some
            // declared value, if there is a collision in view labels, then we emit an error
            if (currentJoin.declaredLabel == null) {
                // A view with no declared label cannot collide, so it is not recorded.
                continue
            }

            if (currentJoinName in joinViewLabelCollisionList) {
                validatingErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.JOINS_JOIN_THE_SAME_VIEW_LABEL,
                    join.fileAndLineNum,
                    listOf(
                        joinViewLabelCollisionList.getValue(currentJoinName),
                        join.name,
                        currentJoin.declaredLabel.rawValue(),
                        currentJoin.declaredLabel.rawValue(),
                    ),
                )
            } else {
                joinViewLabelCollisionList[currentJoinName] = join.name
            }
        }
        // add liquid errors from the required derived tables
        addErrorsFromDts(preprocessor.requiredDerivedTables.values, mutableSetOf(), validatingErrorCollector)

        // The collected issues, including the merged definition errors, are returned as upstream
        // errors.
        return validatingErrorCollector.toUpstreamErrors()
    }
}
