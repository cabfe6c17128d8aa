/*
 * Models one explore. At construction it merges the base view's fields with those of every join
 * and applies the include/exclude list and set definitions, keeping both the visible fieldMap and
 * the fuller fieldMapAll for lookups of excluded fields. prepareQuery drives a Preprocessor in a
 * fixed order: it partially activates the requested, access-filter, turtle and binning fields,
 * activates always-joins, computes outer joins from join fanouts, requires derived tables and
 * renders the constant SQL. Only after that does it build aggregate-table materializations and the
 * algebra payloads. Each payload pairs a Request from toWriterRequest with the writer explore from
 * makeExploreForSqlWriter, and can be rebuilt for each totals context. validate repeats much of
 * that activation with every join activated, only to collect issues.
 */
package com.valdavio.aragonite.model

import com.valdavio.algebra.Request
import com.valdavio.algebra.Request.ContingentAggregateInfo
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.Aragonite.QueryParamsFromRaw
import com.valdavio.aragonite.Aragonite.SimpleAlgebraPayload
import com.valdavio.aragonite.Aragonite.ViewLike
import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Explore.AccessFilter
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.LookmlErrorCollector.UpstreamLookmlErrors
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.Pivoter
import com.valdavio.aragonite.interfaces.PreparedQuery
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.QueryParams.TotalsContext
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.interfaces.TableWithErrors
import com.valdavio.aragonite.prepare.ActiveField
import com.valdavio.aragonite.prepare.ActiveJoin
import com.valdavio.aragonite.prepare.ExploreSqlGenerationHelper
import com.valdavio.aragonite.prepare.FinalizedQueryParams
import com.valdavio.aragonite.prepare.PreparedQueryImpl
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.aragonite.prepare.Preprocessor.DerivedTableWithLiquid
import com.valdavio.aragonite.prepare.Preprocessor.SqlToBeRenderedPromise.PreprocessedSqlToBeRenderedPromise
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.DateType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.HeirarchicalTimeFrame
import com.valdavio.lookml_common.LookmlObjectTypes.Join
import com.valdavio.lookml_common.LookmlObjectTypes.JoinType
import com.valdavio.lookml_common.LookmlObjectTypes.Type
import com.valdavio.lookml_common.LookmlUtils
import java.util.UUID

/**
 * An explore over one base view and its joins. Its field map keeps only the fields chosen by the
 * include/exclude list, plus the helper fields those fields need.
 */
class LookmlExplore(
        override val name: String,
        override val devMode: Boolean,
        override val model: Model,
        viewThatIsBase: LookmlView,
        val joins: List<LookmlJoin> = emptyList(),
        fieldsIncludeExcludeList: List<String>? = null,
        val lookmlQueries: Map<String, LookmlQuery> = emptyMap(),
        private val aggregateTableNames: List<String> = emptyList(),
        exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors,
        override val exploreFileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
        overrideBaseViewName: String? = null,
        symmetricAggregatesLookmlDeclaration: Boolean? = null,
        exploreProperties: ExploreProperties
) : Explore, ExploreProperties by exploreProperties {

    /**
     * Raised by singleTableExplore when the explore has access filters or sql_always_where and the
     * caller did not pass bypassSafetyCheck; its message is the only data it carries.
     */
    class CannotGetSingleTableExplore(m: String) : Exception(m)

    /**
     * All dialect decisions below go through this model-level dialect, such as symmetric aggregate
     * support, CREATE TABLE AS SELECT support, column aliasing and table aliasing.
     */
    val htDialect: HTDialect = model.htDialect
    /**
     * Query timezones are compared against this value. A field whose queryTimezone equals it gets
     * no conversion written, and an aggregate table with no timezone only matches queries running
     * in it.
     */
    val dbTimezone = model.dbTimezone
    /**
     * Read from the model once, when the explore is built.
     */
    val declaredQueryTimezone = model.queryTimezone
    /**
     * An explicit LookML declaration takes precedence over the dialect's default, including an
     * explicit false.
     */
    val supportsSymmetricAggregates: Boolean =
            symmetricAggregatesLookmlDeclaration
                    ?: htDialect.supportsSymmetricAggregates()

    /**
     * Merged into the collector of every prepareQuery call, ahead of the explore's own errors.
     * validate merges only exploreDefErrors, so model errors do not appear in its result.
     */
    private val errorsFromModel: LookmlErrorCollector.UpstreamLookmlErrors = model.modelDefinitionErrors()
    /**
     * Assigned at the end of init. It holds the constructor's errors plus any
     * UNKNOWN_CANCEL_GROUPING_FIELD issues found against the final fieldMap.
     */
    override val exploreDefErrors: LookmlErrorCollector.UpstreamLookmlErrors

    /**
     * Keyed by join name; if two joins share a name, associateBy keeps the later one.
     * computeJoinFanouts, fieldIsAccessible, singleTableExplore and the always-join checks all
     * resolve joins through this map.
     */
    val joinMap = joins.associateBy { it.name }
    /**
     * The base view is re-aliased under overrideBaseViewName, or else the explore name. The
     * explore's own sqlTableName, when set, replaces the view's.
     */
    val baseView: LookmlView =
            object : LookmlView(
                    overrideBaseViewName ?: name,
                    viewThatIsBase.fieldMapForAlias(overrideBaseViewName ?: name, viewLabel),
                    sqlTableName ?: viewThatIsBase.sqlTableName,
                    viewThatIsBase.isDerivedTable,
                    viewThatIsBase.fileAndLineNum,
                    viewThatIsBase.declaredLabel,
                    viewThatIsBase.sets,
                    viewThatIsBase.definitionErrors,
                    viewThatIsBase.suggestionsDisabled,
                    viewThatIsBase.requiredAccessGrants
            ) {
                // Derived tables and materializations are found under the view's own name.
                override val basedOnViewName: String get() = viewThatIsBase.basedOnViewName
            }

    /**
     * Built during construction with the model's week start and fiscal month offsets and the
     * delegated caseSensitive flag, all read from the model at that time.
     */
    val sqlGenerationHelper =
            ExploreSqlGenerationHelper(
                    this,
                    dbTimezone,
                    model.weekStartOffset,
                    model.fiscalMonthOffset,
                    caseSensitive
            )

    /**
     * Equals the alias chosen for baseView, which is not necessarily the declared view's name.
     * usedFields qualifies unqualified references with it.
     */
    override val viewName = baseView.name

    /**
     * Map plus lets the right side win, so the base view replaces any join sharing its alias.
     */
    val aliasedViewMap: Map<String, Aragonite.ViewLike> = joinMap + (baseView.name to baseView)
    /**
     * Follows the order of the computed include list, with each field followed by its kept helper
     * fields. A name may appear several times, for instance when a helper is also listed directly.
     */
    val fieldsIncluded: List<String>
    /**
     * Holds the sets computed by FieldSetBuilder for the base view and every join. expandFieldList
     * resolves qualified set names against it, and an unknown set expands to nothing.
     */
    val setMap: Map<String, FieldSet>

    /**
     * Holds every field of the base view and the joins, with included fields replaced by their
     * possibly hidden copies. It is read only when a caller asks for excluded fields or by
     * binningLocationExtentFields.
     */
    private val fieldMapAll: Map<String, LookmlField>
    /**
     * Holds only the included fields and the helpers they pull in. Helpers that were not selected
     * directly appear here as copies with hidden = true.
     */
    val fieldMap: Map<String, LookmlField>

    /**
     * Runs after joinMap, baseView and aliasedViewMap are set, because the field and set
     * computations read them. fieldMap must be final before exploreDefErrors is built, because the
     * cancel_grouping check reads it.
     */
    init {
        // Base view fields plus the fields of every join
        val fMap = baseView.fieldMap.toMutableMap()
        // Join fields overwrite base or earlier join fields with the same key.
        joins.forEach { fMap.putAll(it.fieldMap) }
        // Compute all the sets in the explore
        val sBuilder = FieldSetBuilder(aliasedViewMap)
        // Join sets are registered under their join alias, and the base view's sets under its
        // re-aliased name. Set references therefore resolve per alias, not per underlying view.
        joinMap.forEach { (alias, join) -> sBuilder.addSetsFromView(alias, join.view) }
        sBuilder.addSetsFromView(baseView.name, baseView)
        // The computed list is the include/exclude result, in order. The set map is stored as
        // setMap further down.
        val (computedList, sm) = sBuilder.buildSetsAndComputeFields(baseView.name, fieldsIncludeExcludeList)

        // Set form of the directly selected names. It decides whether a helper field was chosen on
        // its own or only pulled in by another field.
        val includedFieldSet = computedList.toSet()
        // Build the final field to include list
        val fieldsHiddenBecauseOfInternalCreation = LinkedHashSet<String>()
        // Joins without a primary key whose relationship is neither one_to_one
        // nor one_to_many; their symmetric-aggregate fields are left out.
        val dropSymAggsFromJoins = joinMap.entries
                .mapNotNull { (alias, j) ->
                    alias.takeIf {
                        // A missing primary key with a one_to_one or one_to_many relationship does
                        // not cause a drop.
                        j.primaryKey == null &&
                                j.relationship != LookmlObjectTypes.JoinRelationship.ONE_TO_ONE &&
                                j.relationship != LookmlObjectTypes.JoinRelationship.ONE_TO_MANY
                    }
                }
                .toList()

        // Names not present in fMap are dropped. A name can occur more than once here, and
        // fieldMap keeps one entry per name.
        fieldsIncluded = computedList.flatMap { fieldName ->
            fMap[fieldName]?.let { field ->
                val fieldsRequiredToFakeInclude = setOfNotNull(
                    field.internallyCreatedField,
                    field.orderByField
                )

                // No symmetric aggregate is possible for this field's join, so drop it.
                if (field.type.symAggEquivalentType != null &&
                        field.sqlDistinctKey == null &&
                        dropSymAggsFromJoins.contains(field.viewName)) {
                    // The helpers of a dropped field are neither added nor marked hidden, so they
                    // appear only if they are listed on their own.
                    emptyList()
                } else {
                    // A helper field is hidden only if the include list did not select it
                    // directly.
                    fieldsRequiredToFakeInclude.forEach { hiddenField ->
                        if (!includedFieldSet.contains(hiddenField)) {
                            // For example, if orders.total has orderByField orders.total_sort and
                            // the include list names only orders.total, then orders.total_sort is
                            // recorded here and later copied with hidden = true.
                            fieldsHiddenBecauseOfInternalCreation.add(hiddenField)
                        }
                    }
                    // Helpers absent from fMap are skipped, so getValue below cannot fail on them.
                    listOf(field.name) + fieldsRequiredToFakeInclude.filter {
                        fMap.containsKey(it)
                    }
                }
            } ?: emptyList()
        }

        setMap = sm

        // toMap keeps one entry per name. A repeated name always maps to the same field or the
        // same hidden copy, so the duplicates in fieldsIncluded collapse without losing anything.
        fieldMap = fieldsIncluded.map { name ->
            val originalField = fMap.getValue(name)
            // For example, a field whose orderByField was excluded still brings that field in, but
            // as a hidden copy.
            name to if (fieldsHiddenBecauseOfInternalCreation.contains(name)) {
                // The hidden flag is decided per name. A helper recorded as hidden therefore stays
                // hidden even when several fields list it.
                originalField.copy(hidden = true)
            } else {
                originalField
            }
        }.toMap()

        // Excluded fields stay reachable through fieldMapAll, and included ones resolve to their
        // possibly hidden copies.
        fMap.putAll(fieldMap)
        // fMap is the mutable map built above. It now holds every base and join field, with the
        // included entries overwritten.
        fieldMapAll = fMap

        // The constructor's upstream errors are turned into a collector so new issues can be
        // appended, then converted back. The explore's definition errors do not change after this.
        this.exploreDefErrors = exploreDefErrors.toCollector().apply {
            // cancel_grouping fields must be among the included fields, not merely defined.
            cancelGroupingFields.forEach { f ->
                if (!fieldMap.containsKey(f)) {
                    addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_CANCEL_GROUPING_FIELD,
                            exploreFileAndLineNumber,
                            listOf(f)
                    )
                }
            }
        }.toUpstreamErrors()
    }

    // Qualified field aliases mapped to the names of the fields they stand for
    val aliasMap: Map<String, String> by lazy {
        // If two fields declare the same qualified alias, the later entry in fieldMap wins.
        val aMap = mutableMapOf<String, String>()
        // Example: a field orders.total that declares the alias old_total gets the key
        // orders.old_total, mapped to its fieldMap name. An alias that already contains a dot is
        // kept as written by qualifiedName.
        fieldMap.forEach { (name, field) ->
            field.aliases?.forEach { alias ->
                aMap[qualifiedName(alias, field.viewName)] = name
            }
        }
        aMap
    }

    /**
     * Both branches first translate an alias into its field name. The result is then looked up
     * verbatim, so callers must pass names in the same form as the map keys.
     */
    override fun getField(fieldName: String, allowExcluded: Boolean): FieldFromView? =
            if (allowExcluded) {
                // An alias match wins over a field of the same name.
                fieldMapAll[aliasMap.getOrDefault(fieldName, fieldName)]
            } else {
                // An alias whose target is excluded resolves to null here, just like an excluded
                // name.
                fieldMap[aliasMap.getOrDefault(fieldName, fieldName)]
            }

    /**
     * Throws NullPointerException when the field is unknown or excluded.
     */
    override fun lookupField(fieldName: String, allowExcluded: Boolean): FieldFromView =
            getField(fieldName, allowExcluded)!!

    /**
     * Reports at most one issue per call and returns whether the field can be used as an
     * always_filter. validate calls it once for each alwaysFilter key.
     */
    fun validateAlwaysFilter(alwaysFilterField: String, errorCollector: LookmlErrorCollector): Boolean = when {
        // The unknown check runs first, so the inaccessible error only reports fields that exist
        // but are excluded.
        getField(alwaysFilterField, true) == null -> {
            errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.ALWAYS_FILTER_UNKNOWN_FIELD,
                    exploreFileAndLineNumber,
                    listOf(alwaysFilterField)
            )
            false
        }

        getField(alwaysFilterField) == null -> {
            errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.ALWAYS_FILTER_INACCESSIBLE_FIELD,
                    exploreFileAndLineNumber,
                    listOf(alwaysFilterField, name)
            )
            false
        }

        else -> true
    }

    /**
     * Walks derived tables depth first, merging each table's definition errors and then those of
     * the tables it depends on. checkedDts.add returns false for a name already seen, so each
     * table is merged once, and a dependency cycle such as a -> b -> a stops after both tables are
     * visited.
     */
    private fun addErrorsFromDts(
            derivedTables: Collection<DerivedTable>,
            checkedDts: MutableSet<String>,
            errorCollector: LookmlErrorCollector
    ) {
        derivedTables.forEach { dt ->
            if (checkedDts.add(dt.name)) {
                errorCollector.mergeUpstreamErrors(dt.definitionErrors())
                addErrorsFromDts(dt.dependsOnDerivedTables(), checkedDts, errorCollector)
            }
        }
    }

    /**
     * Returns the values of fieldMapAll when showExcluded is set, which includes excluded fields,
     * and otherwise the values of fieldMap.
     */
    override fun allFields(showExcluded: Boolean): Collection<LookmlField> {
        return if (showExcluded) fieldMapAll.values else fieldMap.values
    }

    /**
     * An explore without required access grants is open to everyone. Otherwise the model checks
     * the grants against the user attribute map.
     */
    override fun isAccessible(userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>): Boolean =
        requiredAccessGrants?.let { model.isAccessible(it, userAttributeMap) } ?: true

    override fun fieldIsAccessible(
        fieldName: String,
        userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo>,
    ): Boolean {
        // Excluded or unknown fields count as inaccessible, and so do aliases that resolve to
        // them.
        val field = getField(fieldName) ?: return false
        // A field whose viewName is not a join alias, such as a field of the base view, is checked
        // against the base view's grants.
        val viewWithGrants = joinMap[field.viewName] ?: baseView
        val fieldGrants = field.requiredAccessGrants
        if (fieldGrants != null) {
            // If the field's grants are not satisfied, the field is not accessible, including
            // when any of those grants is not defined in the model.
            if (!model.isAccessible(fieldGrants, userAttributeMap)) {
                return false
            }
        }
        // The grants of the field's view must be satisfied as well.
        val requiredViewGrants = viewWithGrants.requiredAccessGrants
        if (requiredViewGrants != null) {
            if (!model.isAccessible(requiredViewGrants, userAttributeMap)) {
                return false
            }
        }
        // Reached only when neither the field nor its view declares grants, or when every declared
        // grant passed.
        return true
    }

    // Converts a LookmlFieldType to a Writer type.
    private fun toWriterType(
        type: LookmlFieldType,
        isMeasure: Boolean,
        approximate: Boolean = false
    ): Triple<Type, AggregateType?, DateType?> {
        // The branches below test the normalized name as a string prefix. Every DATE* name
        // therefore goes to the date branch and must also be a DateType constant, or valueOf
        // throws IllegalArgumentException.
        val typeName = LookmlFieldType.normalizedName(type)
        if (typeName.startsWith("DATE")) {
            return Triple(
                Type.DATE,
                if (isMeasure)
                    AggregateType.EXPRESSION
                else
                    null,
                DateType.valueOf(typeName)
            )
        }
        // Duration types become plain numbers. As measures they are written as expressions; as
        // dimensions they get no aggregate type.
        if (typeName.startsWith("DURATION")) {
            return Triple(
                Type.NUMBER,
                if (isMeasure)
                    AggregateType.EXPRESSION
                else
                    null,
                null
            )
        }
        // For measures, a built-in numeric aggregate uses its own normalized name as the aggregate
        // type, unless approximate forces EXPRESSION. LIST gets the LIST aggregate, and any other
        // measure type keeps its name as the writer type with EXPRESSION.
        if (isMeasure) {
            val (writerType, aggType) =
                if (type.isBuiltInNumericAggregate) {
                    // Approximate measures are written as EXPRESSION. This matches
                    // makeExploreForSqlWriter, which sends their rendered SQL as originalSql.
                    val aggType = if (approximate)
                        AggregateType.EXPRESSION
                    else
                        AggregateType.valueOf(typeName)
                    Type.AGGREGATE to aggType
                } else
                    when (type) {
                        LookmlFieldType.LIST -> Type.AGGREGATE to AggregateType.LIST
                        else -> Type.valueOf(typeName) to AggregateType.EXPRESSION
                    }
            return Triple(writerType, aggType, null)
        } else {
            // A dimension whose type is a built-in aggregate is written as STRING. Other
            // dimensions need a Type constant with the same normalized name, or valueOf throws.
            val lkmlType = if (type.isBuiltInNumericAggregate)
                Type.STRING
            else
                Type.valueOf(typeName)
            return Triple(lkmlType, null, null)
        }
    }

    /**
     * Builds the algebra Request for one totals context from the parsed params and SQL that is
     * already rendered; the only rendering left goes through the context-taking methods of the
     * active joins and derived tables. Filters are split three ways: filter-only fields go into
     * filterFields, other filters into conditionDefs, and access filter conditions on non-filter
     * fields into accessFilterConditions.
     */
    private fun toWriterRequest(
        baseViewSqlTableName: String,
        params: SmartQueryParams,
        internalParams: QueryInternalParameters,
        activeJoins: List<ActiveJoin>,
        aggregatesWithContingentTypes: Map<String, ContingentTypeForField>,
        derivedTableMap: Map<String, DerivedTableWithLiquid>,
        renderedSqlAlwaysWhere: String?,
        renderedSqlAlwaysHaving: String?,
        preprocessor: Preprocessor,
        filterExpressionSql: String?,
        context: TotalsContext,
    ): Request {
        // Each join's where clause is added only when its on flag is true. Null entries are dropped,
        // so with no clauses this yields an empty string, which alwaysWhere below turns into null.
        val fullAlwaysWhere = (listOf(renderedSqlAlwaysWhere) +
            activeJoins.map { if (it.on) it.renderedSqlWhere(context) else null }
        ).filterNotNull().joinToString(" AND ")

        // split out filter.field
        val (filterFields, conditionFields) = params.filterDefs.toList()
            .partition { (fName, _) ->
                params.getField(fName)?.isFilter == true
            }
        // Access filters naming a field absent from fieldMap are dropped here. Only remaining names
        // reach the getValue call below.
        val accessFilterConditions = params.accessFilterConditions
            .filter { (idName, _) -> fieldMap.containsKey(idName) }
        // split out filter.field from access_filter. fieldMap.getValue is safe here because
        // only names that are in fieldMap are left.
        val (accessFilterFields, nonFilterAccessFilterConditions) =
            accessFilterConditions.toList().partition { (fName, _) ->
                fieldMap.getValue(fName).isFilter
            }
        // Filter-only fields whose declaredSql is blank are excluded from filterOnlyFields.
        val filterOnlysToInclude = (filterFields.map { it.first } + accessFilterFields.map { it.first })
            // filter out ones that are missing sql
            .filter { fieldName -> fieldMap.getValue(fieldName).declaredSql.isNotBlank() }

        // Grouped, ungrouped and aggregate fields come from the params through the preprocessor,
        // and the limit comes from resolvedLimit().
        return Request(
            tableName = baseViewSqlTableName,
            baseView = baseView.name,
            limit = params.resolvedLimit(),
            sqlAlwaysWhere = fullAlwaysWhere.takeIf(String::isNotBlank),
            filterExpression = filterExpressionSql,
            sqlAlwaysHaving = renderedSqlAlwaysHaving,
            forNdt = params.isNdtSourceQuery,
            ungroupedFields = params.ungroupedFields(preprocessor),
            groupedFields = params.groupedFields(preprocessor),
            aggregateFields = params.aggregateFields(preprocessor),
            conditionDefs = conditionFields.associate { (fieldName, rawDef) ->
                val timeFrame = params.lookupField(fieldName).type.compatibleBaseDateType
                    ?.let { HeirarchicalTimeFrame.valueOf(it.name) }
                    ?: HeirarchicalTimeFrame.NONE
                // timeFrame is NONE when the field has no compatible base date type. Enum names must
                // match, or valueOf throws. Parameter fields are removed from the map only after it is
                // built.
                return@associate fieldName to ConditionDef(
                    sql = rawDef.sql,
                    htConditionHashDefs = rawDef.definitions,
                    interval = timeFrame,
                    filterString = params.filters[fieldName],
                )
            }.filterKeys { params.lookupField(it).isParameter.not() },
            filterFields = filterOnlysToInclude,
            resultsSortFields = if (params.pivotInSql) listOf()
            else if (params.pivots.isNotEmpty() && params.groupedFields(preprocessor).isEmpty()) {
                // When pivoting with no grouped fields, only the pivot sorts apply. When pivotInSql is
                // set, no sorts are sent at all.
                params.pivotSorts.map(SmartQueryParams::sortToResultSortField)
            } else {
                // Otherwise the sorts, with defaults filled in, are used.
                params.sortsWithDefaults(preprocessor).map(SmartQueryParams::sortToResultSortField)
            },
            pivotFields = params.pivots,
            pivotSortFields = params.pivotSorts.map(SmartQueryParams::sortToResultSortField),
            joins = activeJoins.mapNotNull { activeJoin ->
                return@mapNotNull if (activeJoin.fieldOnlyJoin) {
                    // Field-only joins add no Join to the request.
                    null
                } else {
                    // Derived tables are keyed by the view a join is based on, so two joins of the
                    // same derived view find the same table entry.
                    val derivedTable: DerivedTableWithLiquid? = derivedTableMap[activeJoin.basedOnViewName]
                    // A derived table's rendered name takes precedence over the join's own rendered table
                    // name.
                    val sqlTableName = derivedTable?.sqlTableName(context) ?: activeJoin.sqlTableNameRendered(context)
                    // JoinType.valueOf needs the name of the join's type to exist in JoinType as
                    // well. dependsOnJoins lists the names of the joins this one requires.
                    Join(
                        table = sqlTableName,
                        type = activeJoin.join.joinType.let { JoinType.valueOf(it.name) },
                        viewName = activeJoin.join.name,
                        sqlOn = activeJoin.renderedSqlOn(context),
                        on = activeJoin.on,
                        sql = activeJoin.renderedSqlFullSql(context),
                        dependsOnJoins = activeJoin.requiredJoins.map { it.name }
                    )
                }
            },
                  aggregatesWithContingentTypes = aggregatesWithContingentTypes.values.map { (activeField, _, originalSql, fType) ->
                activeField.baseField.name to ContingentAggregateInfo(
                    aggregateType = AggregateType.valueOf(fType.name),
                    originalSql = originalSql
                )
            }.toMap(),
            backwardsCompatExploreSourceNdtBehavior = internalParams.backwardsCompatExploreSourceNdtBehavior,
            accessFilterConditions = nonFilterAccessFilterConditions.toMap(),
            subtotalFieldSets = params.subtotalFieldSets(true),
        )
    }


    /**
     * Renders the base view's table reference outside any query, using empty query params and the
     * default internal parameters. The dialect then aliases the result with the base view name.
     */
    fun sqlTableName(): String {
        // Issues raised while rendering stay in this local collector and are not returned.
        val errorCollector = LookmlErrorCollectorImpl()
        return Preprocessor(
            this,
            QueryParamsFromRaw(mapOf()),
            Aragonite.defaultInternalParameters,
            errorCollector,
        ).let {
            // Only the base view is marked as outer-joined, since no other view is rendered here.
            it.setOuterJoins(setOf(baseView.name))
            // A derived base view's table is found under basedOnViewName, because the base view
            // itself may carry a different alias.
            val result = if (baseView.isDerivedTable) {
                // Falls back to the view name when the underlying table cannot be loaded.
                it.loadAndRequireTable(baseView.basedOnViewName)?.sqlTableName() ?: baseView.name
            } else {
                it.preprocessAndRender(
                    baseView.sqlTableName,
                    baseView.name,
                    baseView.fileAndLineNum,
                ).mainResult
            }
            htDialect.sqlTableAlias(
                result,
                baseView.name,
            )
        }
    }

    // A field defined under the same name as an alias wins over the field, with a warning
    fun resolvedMaybeAliasedFieldName(
        fieldName: String,
        errorCollector: LookmlErrorCollector,
    ): String? {
        // Looked up once before branching, so the same result serves both the shadowing check and
        // the fallback.
        val aliased = aliasMap[fieldName]
        return if (fieldMap.containsKey(fieldName)) {
            // The alias target is returned here, not the field named fieldName. The issue is filed
            // at the alias target's location, and the template arguments repeat each name.
            if (aliased != null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FIELD_NAME_SHADOWS_ALIAS,
                    lookupField(aliased).fileAndLineNum,
                    listOf(fieldName, aliased, aliased, fieldName),
                )
                aliased
            } else {
                fieldName
            }
        } else {
            // Null when the name is neither a field nor an alias.
            aliased
        }
    }

    /**
     * A join with no required joins is treated as attached to the base view.
     */
    private fun joinNamesRequiredOrBaseView(aJoin: ActiveJoin): List<String> =
        if (aJoin.requiredJoins.isNotEmpty()) {
            // For example, a join b that requires joins a and c yields [a, c].
            aJoin.requiredJoins.map { it.name }
        } else {
            listOf(baseView.name)
        }

    // Returns the joins whose rows are not fanned out by the active joins; empty when everything fans out
    private fun computeJoinFanouts(activeJoins: List<ActiveJoin>): Set<String> {
        // For a key X, one holds the neighbours with at most one row per X row, and many holds the
        // neighbours that may have several rows per X row.
        class JoinMapping(
            val one: MutableSet<String> = mutableSetOf(),
            val many: MutableSet<String> = mutableSetOf(),
        )

        // Once this is set, no further joins are recorded, every walk below returns at once and
        // the result is empty.
        var everythingFannedOut = false
        // LinkedHashMaps keep insertion order, so leaves are walked, and the first root is found,
        // in join order.
        val joinDirectionMapping = LinkedHashMap<String, JoinMapping>()
        // Maps each one_to_one join to the joins it collapses onto. mappedToOneToOnes is the
        // reverse index, from a join to the one_to_one joins collapsed onto it.
        val oneToOnesMapped = LinkedHashMap<String, List<String>>()
        val mappedToOneToOnes = LinkedHashMap<String, MutableList<String>>()
        for (aJoin in activeJoins) {
            // A relationship other than the four handled here is ignored and adds no links.
            when (aJoin.relationship) {
                LookmlObjectTypes.JoinRelationship.MANY_TO_MANY -> {
                    everythingFannedOut = true
                    // The break leaves the for loop, so joins listed after a many_to_many join are
                    // never examined.
                    break
                }
                LookmlObjectTypes.JoinRelationship.ONE_TO_ONE -> {
                    // A ONE_TO_ONE join is collapsed onto the joins it hangs from. With b
                    // one_to_one on a and c many_to_one on b, c is recorded against a, not b.
                    val mappedJoins = joinNamesRequiredOrBaseView(aJoin).flatMap { rj ->
                        oneToOnesMapped.getOrDefault(rj, listOf(rj))
                    }
                    // Example: with base orders and b one_to_one with no required joins, this
                    // stores b -> [orders], and mappedToOneToOnes gets orders -> [b]. A later join
                    // that requires b is then attached to orders.
                    oneToOnesMapped[aJoin.join.name] = mappedJoins
                    mappedJoins.forEach { rj ->
                        mappedToOneToOnes.getOrPut(rj) { ArrayList() }.add(aJoin.join.name)
                    }
                }
                // For a many_to_one join J hanging from P, P gets J on its one side and J gets P
                // on its many side.
                LookmlObjectTypes.JoinRelationship.MANY_TO_ONE -> {
                    for (parentJoinName in joinNamesRequiredOrBaseView(aJoin)) {
                        oneToOnesMapped.getOrDefault(parentJoinName, listOf(parentJoinName)).forEach { mappedParent ->
                            joinDirectionMapping.getOrPut(mappedParent) { JoinMapping() }.one.add(aJoin.join.name)
                            joinDirectionMapping.getOrPut(aJoin.join.name) { JoinMapping() }.many.add(mappedParent)
                        }
                    }
                }
                // One_to_many is the mirror case: P gets J on its many side and J gets P on its
                // one side.
                LookmlObjectTypes.JoinRelationship.ONE_TO_MANY -> {
                    for (parentJoinName in joinNamesRequiredOrBaseView(aJoin)) {
                        oneToOnesMapped.getOrDefault(parentJoinName, listOf(parentJoinName)).forEach { mappedParent ->
                            joinDirectionMapping.getOrPut(mappedParent) { JoinMapping() }.many.add(aJoin.join.name)
                            joinDirectionMapping.getOrPut(aJoin.join.name) { JoinMapping() }.one.add(mappedParent)
                        }
                    }
                }
                else -> {}
            }
        }
        // Walks start only from joins that have nothing on their one side; each walk follows the
        // many links until it reaches a join with none.
        val oneDirectionLeaves = joinDirectionMapping.filter { (_, mapping) -> mapping.one.isEmpty() }.keys
        // Holds the first join reached with an empty many side. Reaching a second, different one
        // marks the whole query as fanned out.
        var foundRoot: String? = null

        // Walks towards the many side; reaching two different roots means the result fans out
        fun manyTreeRootFinder(jName: String, visited: Set<String> = emptySet()) {
            // The visited set stops the walk from looping on cyclic join links.
            if (everythingFannedOut || jName in visited) return
            // A key never recorded in joinDirectionMapping has an empty many side and so counts as
            // a root.
            val manySide = joinDirectionMapping[jName]?.many.orEmpty()
            if (manySide.isEmpty()) {
                when (foundRoot) {
                    null -> foundRoot = jName
                    jName -> Unit
                    else -> everythingFannedOut = true
                }
            } else {
                // visited + jName builds a new set for each branch, so only the joins on the
                // current path are tracked. A join reachable by two paths is walked twice and
                // lands on the same root both times.
                manySide.forEach { manyTreeRootFinder(it, visited + jName) }
            }
        }

        // Trace: base orders, users many_to_one and items one_to_many. users has an empty one
        // side, so it is the only leaf. The walk goes users -> orders -> items; items has no many
        // side, so it is the root and the result is {items}. With two one_to_many joins a and b
        // from orders instead, the walk reaches both a and b and the result is empty.
        oneDirectionLeaves.forEach { jName -> manyTreeRootFinder(jName) }
        if (everythingFannedOut) {
            return emptySet()
        }
        // When no many_to_one or one_to_many joins are active, no root is found and the base view
        // is the root.
        val finalRoot = foundRoot ?: baseView.name
        // This may be the list stored in mappedToOneToOnes, so adding the root changes that map's
        // entry too; the map is discarded right after.
        val inOneToOneRelationshipWithRoot = mappedToOneToOnes.getOrDefault(finalRoot, ArrayList())
        // The root is added after its one_to_one partners. For root orders with b one_to_one on
        // it, the result is {b, orders}.
        inOneToOneRelationshipWithRoot.add(finalRoot)
        return inOneToOneRelationshipWithRoot.toSet()
    }

    /**
     * With no scope given, sets are resolved relative to the base view.
     */
    fun expandFieldList(fieldList: List<String>, viewScope: String? = baseView.name): List<String> =
        FieldSetBuilder.computeSetWith(fieldList, viewScope, aliasedViewMap) { qualifiedSetName: String ->
            setMap[qualifiedSetName]?.fieldList ?: emptyList()
        }

    /**
     * Throws IllegalStateException naming the base view and the joins.
     */
    private fun getView(name: String): ViewLike =
        aliasedViewMap.getOrElse(name) { error("Unknown view $name in ${baseView.name} ${joins.map { it.name }.joinToString(".") }") }

    /**
     * Folds over the base view first and then over each join in declaration order, threading the
     * accumulator through action.
     */
    private fun <T> joinsAndBaseReduce(
        start: T,
        action: (T, ViewLike) -> T,
    ): T =
        (listOf(baseView as ViewLike) + joins).fold(start, action)

    /**
     * Builds a new explore around one view: the base view by its name, or a join's view by its
     * alias. The new explore has no joins. It reuses this explore's model, dev mode, aggregate
     * table names and definition errors, and reads every other property from this explore.
     */
    fun singleTableExplore(viewName: String, bypassSafetyCheck: Boolean = false): Explore {
        val view: LookmlView?
        val join: LookmlJoin?
        if (viewName == baseView.name) {
            view = baseView
            join = null
        } else {
            join = joinMap[viewName]
            view = join?.view
        }
        // view is null only when viewName is neither the base view's name nor a join alias.
        if (view != null) {
            if (!bypassSafetyCheck) {
                // Without the bypass flag, an explore with access filters or sql_always_where
                // always refuses to produce a single-view explore.
                if (accessFilters.isNotEmpty() || sqlAlwaysWhere != null) {
                    throw CannotGetSingleTableExplore("Should never ask for a single view explore on an explore with access filters or sql_always_where (could reveal sensitive data)")
                }
            }
            // Captured because, inside the object expression below, this refers to the anonymous
            // object.
            val containingExplore = this
            // The new explore takes its properties by delegation to this one. It keeps the join's
            // field include/exclude list and starts with an empty explore-level list.
            return LookmlExplore(
                viewName,
                devMode,
                model,
                view,
                emptyList(),
                join?.fieldsIncludeExcludeList,
                aggregateTableNames = aggregateTableNames,
                exploreDefErrors = exploreDefErrors,
                exploreFileAndLineNumber = view.fileAndLineNum,
                exploreProperties = object : ExploreProperties by containingExplore {},
            )
        }
        // Only names that are neither the base view nor a join reach this point; they raise
        // AssertionError rather than CannotGetSingleTableExplore.
        throw AssertionError("Caller should never ask for a DNE view, should only use verified existing fields to compute the view")
    }

    /**
     * Checks the same two properties as the safety check in singleTableExplore, plus always_join.
     */
    fun forcesFullSuggestions(): Boolean =
        sqlAlwaysWhere != null || accessFilters.isNotEmpty() || alwaysJoin.isNotEmpty()

    /**
     * Returns the first reason the aggregate table cannot serve the query, or null if it can.
     */
    private fun findAnyMaterializationError(
        materializationDt: DerivedTable,
        dtAlgebraRequest: Request?,
        mainQueryParams: SmartQueryParams,
        activeFieldMap: Map<String, ActiveField>,
        boundFilters: Set<String>
    ): String? {
        // Aggregate tables are treated as native derived tables. A table without query params
        // throws AssertionError instead of returning a reason.
        val dtQueryParams = materializationDt.queryParams() ?: throw AssertionError("Materializations should always be native derived tables, contain non-null query params")
        val dtError = materializationDt.definitionErrors().toCollector()
        // Only the first definition error is reported, and its finalMessage becomes the rejection
        // reason.
        val firstError = dtError.errors().firstOrNull()
        // Definition errors are reported before the request is required, since the request may be
        // null only when such errors exist.
        if (firstError != null) return firstError.finalMessage
        if (dtAlgebraRequest == null) throw AssertionError("Should produce a request unless we had a fatal error")

        val aggTableTz = materializationDt.declaredTimezone()

        // getValue throws if a filter key of the aggregate table is not in fieldMap; the
        // bound-filter lookups below skip unknown names instead.
        val dtFilterFields = dtQueryParams.filters.keys.map { fieldMap.getValue(it) }
        // The aggregate table's filter and parameter fields always take part in the comparison.
        // Its ordinary dimension filters are compared only when they are bound.
        val dtFilterOnlyFields = dtFilterFields.filter { it.isFilter || it.isParameter }.toSet()
        // Bound filters come from the required derived tables, collected in materializations.
        // Names not found in fieldMap are skipped.
        val queryBoundFilterFields = mainQueryParams.filters.keys.intersect(boundFilters).mapNotNull { fieldMap[it] }
        val ndtBoundFilterFields = dtQueryParams.filters.keys.intersect(boundFilters).mapNotNull { fieldMap[it] }
        // The first operand is a Set, so the sum is a Set and each field is compared once even
        // when it appears in several sources.
        val allFilterFields = dtFilterOnlyFields + mainQueryParams.activeFilterOnlyFields + queryBoundFilterFields + ndtBoundFilterFields
        // A missing filter compares as the empty string, so a filter present on only one side
        // counts as a difference. Example: if the query filters f with '7 days' and the table has
        // no filter on f, the result is 'filter field f was filtered in the query but not in the
        // aggregate table'.
        allFilterFields.forEach { field ->
            val queryFilter = mainQueryParams.filters[field.name] ?: ""
            val dtFilter = dtQueryParams.filters[field.name] ?: ""
            if (dtFilter != queryFilter) {
                // A field that has neither isFilter set nor a place in boundFilters is labelled
                // parameter in the message.
                val fieldType = if (field.isFilter) "filter" else if (boundFilters.contains(field.name)) "bind_filter" else "parameter"
                if (queryFilter.isNotBlank() && dtFilter.isNotBlank()) {
                    return "$fieldType field ${field.name} did not have the same filter value in the query ('$queryFilter') as in the aggregate_table ('$dtFilter')"
                } else if (queryFilter.isNotBlank()) {
                    return "$fieldType field ${field.name} was filtered in the query but not in the aggregate table"
                } else {
                    return "$fieldType field ${field.name} was filtered in the aggregate table but not in the query"
                }
            }
        }
        // A table with no grouped fields cannot answer a query that groups or pivots.
        if (dtAlgebraRequest.groupedFields.isEmpty()) {
            val grouped = mainQueryParams.groupedFields()
            if (grouped.isNotEmpty() || mainQueryParams.pivots.isNotEmpty()) {
                // Pivots count as grouping here, so a query with only pivots is rejected as well.
                // distinct lists a field once even when it is both pivoted and grouped.
                val missingFields = (mainQueryParams.pivots + mainQueryParams.groupedFields()).distinct()
                return "it does not include the following fields in the query: ${missingFields.joinToString(", ")}"
            }
        }
        // A measure made DISTINCT by a join fanout must be DISTINCT on both sides, or the
        // aggregated values differ.
        for (fName in dtQueryParams.fields + dtQueryParams.filters.keys) {
            // Only measures active in the main query are compared. Aggregate table names that are
            // not active are skipped.
            val activeFieldInQuery = activeFieldMap[fName]
            if (activeFieldInQuery != null && activeFieldInQuery.baseField.isMeasure) {
                // A contingent type marks a measure rewritten for a join fanout, and both sides
                // must agree on whether they have one.
                val hadContingentTypeInDt = dtAlgebraRequest.aggregatesWithContingentTypes.containsKey(fName)
                val hadContingentTypeInQuery = activeFieldInQuery.contingentType() != null
                if (hadContingentTypeInDt && !hadContingentTypeInQuery) {
                    return "field $fName was DISTINCT in the table due to a join fanout, but there was no fanout in the query"
                }
                if (hadContingentTypeInQuery && !hadContingentTypeInDt) {
                    return "field $fName was DISTINCT in the query due to a join fanout, but there was no fanout in the table"
                }
            }
        }
        val lazyTzFields = lazy(TzFieldsProvider(mainQueryParams, activeFieldMap))
        // A null table timezone counts as the database timezone, so it only matches a query
        // running in the db timezone. A mismatch rejects the table only if the query has
        // time-based fields, and those are computed lazily, only when the zones differ.
        if (aggTableTz != mainQueryParams.queryTimezone && !(aggTableTz == null && mainQueryParams.queryTimezone == dbTimezone)) {
            // Example: with no table timezone, db timezone UTC and query timezone
            // America/New_York, the zones differ and the null exception does not apply. Any
            // time-based field then rejects the table with the 'did not have timezone set'
            // message.
            if (lazyTzFields.value.isNotEmpty()) {
                val msg = when {
                    aggTableTz != null -> {
                        if (mainQueryParams.queryTimezone != dbTimezone) {
                            "derived table has timezone $aggTableTz, while query had timezone ${mainQueryParams.queryTimezone}"
                        } else {
                            "derived table has timezone $aggTableTz, while query has no query timezone (it is running in the db timezone)"
                        }
                    }
                    else -> {
                        "derived table did not have timezone set, while query had timezone ${mainQueryParams.queryTimezone}"
                    }
                }
                return "query contains time based fields ${lazyTzFields.value.joinToString(", ")} and $msg"
            }
        }
        // Reaching this point means filters, grouping, fanout handling and timezones all agree, so
        // the table may serve the query.
        return null
    }

    /**
     * Returns each usable or rejected aggregate table paired with its derived table; a rejected
     * table carries its reason and a null request. The fields of each accepted table's request are
     * activated in the preprocessor. This reads requiredDerivedTables, so prepareQuery calls it
     * after requireDerivedTables.
     */
    private fun materializations(
        preprocessor: Preprocessor,
        parsedParams: SmartQueryParams,
        internalParams: QueryInternalParameters,
        activeFieldMap: Map<String, ActiveField>,
    ): List<Pair<LookmlObjectTypes.Materialization, DerivedTable>> {
        // Dialects without CREATE TABLE AS SELECT get no materializations.
        return if (!htDialect.supportsCreateTableAsSelect()) {
            emptyList()
        } else {
            // Collects the filters bound in any required derived table; a table with no bound
            // filters adds nothing.
            val filtersBoundInRequiredDerivedTables =
                preprocessor.requiredDerivedTables.values.flatMap {
                    it.boundFilters() ?: emptyList()
                }.toSet()
            aggregateTableNames.mapNotNull { atName ->
                val dt = model.provideTable(atName, this, preprocessor.liquidRenderer, parsedParams, internalParams)
                // Tables that cannot be provided, or that come back as TableWithErrors, are
                // skipped without a message.
                if (dt != null && dt !is TableWithErrors) {
                    if (dt is DerivedTable) {
                        // toWriterRequest may return null. findAnyMaterializationError reports
                        // definition errors before it requires a request.
                        val request = dt.toWriterRequest()
                        // Sorts are dropped, so the checks and the materialization use a request
                        // without ordering.
                        val fixedUpRequest = request?.copy(resultsSortFields = emptyList())
                        val usagePreventingError = findAnyMaterializationError(dt, fixedUpRequest, parsedParams, activeFieldMap, filtersBoundInRequiredDerivedTables)
                        // For example "at1b4e28ba_" followed by atName; the random part differs on
                        // every call.
                        val tmpName = "at" + UUID.randomUUID().toString().take(8) + "_" + atName
                        when {
                            // A rejected table is still returned, with a null request and the
                            // reason, and this is checked before the trigger rule.
                            usagePreventingError != null ->
                                LookmlObjectTypes.Materialization(tmpName, null, atName, devMode, usagePreventingError) to dt
                            // Outside dev mode, a trigger-based table not expected to exist is
                            // left out without a message.
                            !devMode && dt.isTrigger() && !dt.expectExistence() -> null
                            else -> {
                                if (fixedUpRequest == null) throw AssertionError("Should produce a request unless we had a fatal error")
                                // The request's fields must be activated in the preprocessor so
                                // they are prepared along with the query.
                                fixedUpRequest.aggregateFields.forEach { preprocessor.activateField(it) }
                                fixedUpRequest.groupedFields.forEach { preprocessor.activateField(it) }
                                fixedUpRequest.conditionDefs.keys.forEach { preprocessor.activateField(it) }
                                LookmlObjectTypes.Materialization(tmpName, fixedUpRequest, atName, devMode) to dt
                            }
                        }
                    } else {
                        throw AssertionError("Materializatoins should always be derived tables.")
                    }
                } else {
                    null
                }
            }
        }
    }

    /**
     * Converts the active fields into writer fields grouped by view, and returns them with the map
     * of replaced long SQL. Each field is rendered for the given totals context, so the same
     * activeFields give a different explore for each context.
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
        // Holds one mutable field list per base view and join, keyed by alias. Views with no
        // active fields still appear, with empty lists.
        val qualifiedViews = (listOf(baseView as ViewLike) + joins).map {
            it.name to Pair(it, mutableListOf<LookmlObjectTypes.Field>())
        }.toMap()
        val customFields = mutableListOf<LookmlObjectTypes.Field>()
        // Filled by ensureSqlNotTooBig as dimension SQL is replaced; measure SQL is passed through
        // unchanged.
        val tooBigOfSqls = LinkedHashMap<String, String>()

        // Long SQL is swapped for a placeholder that the prepared query puts back (see
        // TOO_BIG_SQL_REGEX); the mapping travels with the explore.
        val ensureSqlNotTooBig = EnsureSqlNotTooBig(tooBigOfSqls)

        activeFields.values.toList().forEach { activeField ->
            val resolvedFieldType = activeField.contingentType() ?: activeField.baseField.type
            val approximate = (activeField.baseField as? LookmlField)?.approximate ?: false
            val sql = activeField.finalRenderedSqlForContext(totalsContext)
            // Dynamic fields also send their rendered SQL for SELECT separately, and below they
            // are namespaced by their view.
            val overrideSqlForSelect = if (activeField.baseField.dynamic) sql else null
            // Dynamic date-time and yesno dimensions write their original SQL, while SELECT still
            // gets the rendered SQL through overrideSqlForSelect.
            val finalSql = if (activeField.baseField.dynamic && !activeField.baseField.isMeasure) {
                when (activeField.baseField.type) {
                    LookmlFieldType.DATE_TIME, LookmlFieldType.YESNO ->
                        activeField.baseField.originalSql(this, errorCollector, lexpHandler, true)
                    else -> sql
                }
            } else {
                sql
            }
            // The aggregate filter condition is built from the params and then rendered for the
            // same totals context as the field SQL.
            val sqlAggregateCondition = activeField.finalRenderedSqlAggregateConditionForContext(
                activeField.sqlAggregateFilterCondition(parsedParams, lexpHandler),
                totalsContext,
            )
            val (writerType, aggType, dateType) =
                toWriterType(resolvedFieldType, activeField.baseField.isMeasure, approximate)
            // When the query timezone matches dbTimezone, both timezone fields stay null, so no
            // conversion is written.
            val queryTimezoneDiffers = activeField.queryTimezone != dbTimezone
            // Example: with db timezone UTC and field timezone UTC, both timezone values are null.
            // With field timezone Europe/Paris, dbTimezone is UTC and queryTimezone is
            // Europe/Paris.
            val fieldForWriter = LookmlObjectTypes.Field(
                name = activeField.baseField.name,
                type = writerType,
                sql = if (activeField.baseField.isMeasure) finalSql else ensureSqlNotTooBig(finalSql),
                alias = fieldAliases[activeField.baseField.name],
                aggregateType = aggType,
                dateType = dateType,
                originalSql = if (approximate) {
                    // Approximate fields use the rendered SQL instead of originalSqlForCalcite.
                    activeField.finalRenderedSqlForContext(totalsContext)
                } else {
                    activeField.originalSqlForCalcite(totalsContext)
                },
                sqlAggregateFilterCondition = sqlAggregateCondition,
                dbTimezone = if (queryTimezoneDiffers) dbTimezone else null,
                queryTimezone = if (activeField.queryTimezone != dbTimezone) activeField.queryTimezone else null,
                dataType = activeField.baseField.datatype,
                weekOffset = model.weekStartOffset,
                fiscalMonthOffset = model.fiscalMonthOffset,
                overrideSqlForSelect = overrideSqlForSelect,
                timeGroup = activeField.baseField.qualifiedDimGroupName,
                viewNamespace = if (activeField.baseField.dynamic) activeField.baseField.viewName else null,
                sqlDistinctKey = activeField.sqlDistinctKey,
                precision = activeField.baseField.precision.toInt(),
                componentSqls = activeField.componentSqls,
            )
            if (activeField.baseField is LookmlField) {
                val view = activeField.baseField.viewName
                // getValue throws NoSuchElementException if the field's view is neither the base
                // view nor a join.
                qualifiedViews.getValue(view).second.add(fieldForWriter)
            } else {
                // Fields that are not LookmlField are collected into a synthetic custom-fields
                // view.
                customFields.add(fieldForWriter)
            }
        }

        // sortBy sorts each field list in place, and the sorted list is the one placed in the
        // View.
        val views = qualifiedViews.values.map { (viewLike, fields) ->
            // Fields keep their LookML declaration order; unknown ones go first.
            fields.sortBy { fieldMap[it.name]?.lookmlOrderIdx ?: -1.0 }
            LookmlObjectTypes.View(viewLike.name, viewLike.sqlTableName, fields)
        }.toMutableList()
        // The synthetic views are added only when they have fields, so an empty query adds
        // neither.
        if (customFields.isNotEmpty()) {
            views.add(LookmlObjectTypes.View("__looker_custom_fields", "__looker_custom_fields", customFields))
        }
        // Each turtle becomes a STRING field with the TURTLE aggregate type. Its alias replaces
        // every :: in the name with __, so a::b becomes a__b.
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
                            dimensionalizedMeasure = turtle,
                        )
                    },
                ),
            )
        }
        // Materializations are attached as given, including rejected ones with their null request.
        return AugmentedExploreInfoForCalcite(LookmlObjectTypes.Explore(views, materializations), tooBigOfSqls)
    }

    /**
     * Everything that can add fields or joins is activated before outer joins are set and derived
     * tables are required, and rendering of the constant SQL waits until after that. All issues go
     * into one collector, whose upstream errors are passed to PreparedQueryImpl.
     */
    override fun prepareQuery(
        params: QueryParams,
        internalParams: QueryInternalParameters,
        lexpHandler: LexpHandler,
        informationSchema: LookmlObjectTypes.InformationSchema?,
        pivoter: Pivoter?,
    ): PreparedQuery {
        // Model errors are merged before this explore's own definition errors.
        val errorCollector = LookmlErrorCollectorImpl(exploreName = name)
        errorCollector.mergeUpstreamErrors(errorsFromModel)
        errorCollector.mergeUpstreamErrors(exploreDefErrors)
        val dialect = htDialect
        val parsedParams =
            SmartQueryParams(
                this,
                params,
                internalParams,
                errorCollector,
                lexpHandler,
            )
        val preprocessor =
            Preprocessor(
                this,
                parsedParams,
                internalParams,
                errorCollector,
                lexpHandler,
                parsedParams.accessFilterConditionMap(),
            )
        // Every field the params name is partially activated before joins and outer joins are
        // decided.
        parsedParams.forEachField { fieldName ->
            preprocessor.partiallyActivateField(fieldName)
        }
        // make sure the fields of the effective access filters get preprocessed
        parsedParams.effectiveAccessFilters().forEach { filter ->
            filter.field?.let { fieldName ->
                // fields that can't be found are skipped
                getField(fieldName) ?: return@forEach
                // An unqualified access filter field is qualified with the base view name before
                // activation. The existence check above uses the name as given.
                val qualifiedName = qualifiedName(fieldName, baseView.name)
                preprocessor.partiallyActivateField(qualifiedName)
            }
        }
        // Also do this for the dimension, measure and filter fields of the turtles
        parsedParams.turtles.values.forEach { turtle ->
            (listOf(turtle.dimension, turtle.measure) + turtle.filters.keys).forEach {
                // Turtle field names are activated as given and are skipped when they don't resolve.
                if (getField(it) != null) {
                    preprocessor.partiallyActivateField(it)
                }
            }
        }
        // Also partially activate the location extent fields used for binning
        val binningLocationExtentFields = binningLocationExtentFields(parsedParams)
        // Null means no binning, so nothing is activated; the same value feeds the extents request.
        binningLocationExtentFields?.forEach { fieldName -> preprocessor.partiallyActivateField(fieldName) }
        // Only preprocessed here; rendering waits until the derived tables are required further
        // down.
        val (sqlAlwaysHavingProm, sqlAlwaysWhereProm) = preprocessConstantSqls(preprocessor)
        val filterExpressionSql =
            parsedParams.filterExpressionSql(filterExpression = parsedParams.filterExpression, lexpHandler, true)
        // Preprocessed now, before outer joins are computed, alongside the other activations.
        if (filterExpressionSql != null) {
            preprocessor.preprocessFilterExpressionSql(filterExpressionSql)
        }
        // An unknown always-join is reported as an issue and skipped; preparation continues.
        alwaysJoin.forEach { joinName ->
            if (joinMap.containsKey(joinName)) {
                // Called without turnJoinsOn, unlike the later pass over every join, which passes
                // false.
                preprocessor.activateJoin(joinName)
            } else {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_ALWAYS_JOIN,
                    exploreFileAndLineNumber,
                    listOf(joinName),
                )
            }
        }
        // the outer joins are computed from the fanouts of the joins that are on
        val activeOnJoins = preprocessor.activeJoins.values.filter { it.on }
        // Always-joins are activated above this, so they count toward the fanouts; only joins with on
        // set are considered.
        val outerJoinNames = computeJoinFanouts(activeOnJoins).toSet()
        // Set before activateFieldsInQuery, the same order validate uses with its own activations.
        preprocessor.setOuterJoins(outerJoinNames)
        // a derived base view needs its table loaded and required
        if (baseView.isDerivedTable) {
            preprocessor.loadAndRequireTable(baseView.basedOnViewName)
        }
        // Full activation of the query fields and the requiring of derived tables both come after
        // the outer joins are set.
        preprocessor.activateFieldsInQuery()
        preprocessor.requireDerivedTables()

        // Null when there is no sql_always_having; rendered only after the derived tables are
        // required.
        val renderedSqlAlwaysHaving = sqlAlwaysHavingProm?.let {
            // One result covers every totals context. Each payload picks its context with
            // forContext, and isContextual feeds requiresMainRerender.
            preprocessor.liquidRenderer.multiContextualLiquidRender(
                it.sql,
                baseView.name,
                LiquidHandler.LiquidRenderType.SQL,
                exploreFileAndLineNumber,
            )
        }
        val renderedSqlAlwaysWhere = sqlAlwaysWhereProm?.let {
            preprocessor.liquidRenderer.multiContextualLiquidRender(
                it.sql,
                baseView.name,
                LiquidHandler.LiquidRenderType.SQL,
                exploreFileAndLineNumber,
            )
        }

        // Read before materializations run, and those activate the aggregate tables' fields in the
        // same preprocessor.
        val activeFieldMap = preprocessor.activeFields
        // With materializations off, materializationDts and materializationNamesToDts end up empty.
        val materializations = if (internalParams.useMaterializations) {
            materializations(
                preprocessor,
                parsedParams,
                internalParams,
                activeFieldMap,
            )
        } else {
            emptyList()
        }

        val activeJoinMap = preprocessor.activeJoins
        val requiredDerivedTables = preprocessor.requiredDerivedTables
        // Null when the base view is not one of the required derived tables.
        val dtForBaseView = requiredDerivedTables[baseView.basedOnViewName]

        // Only the Materialization halves go to the writer explore; the derived tables are kept
        // for materializationNamesToDts.
        val materializationDts = materializations.map { it.first }

        // The list is built now, before every join is activated below, so it holds only the joins
        // active at this point, in the order of joins.
        val sortedActiveJoins = joins.mapNotNull { activeJoinMap[it.name] }

        // activate every join of the join map
        joinMap.keys.forEach { joinName ->
            preprocessor.activateJoin(joinName, turnJoinsOn = false)
        }

        // Lazy so the base view's sql_table_name is rendered only when no required derived table
        // stands for the base view.
        val renderedTName by lazy {
            preprocessor.preprocessAndRender(
                baseView.sqlTableName,
                baseView.name,
                baseView.fileAndLineNum,
                referencedBy = baseView,
            )
        }
        // Runtime liquid is checked for every requested field, not only the active ones.
        parsedParams.fields.forEach { fd ->
            val field = parsedParams.getField(fd)
            preprocessor.validateFieldRuntimeLiquid(field)
        }

        // True if any active field needs different SQL in a totals context.
        val requiresSpecialTotals1 = activeFieldMap.values.toList().any { it.requiresSpecialTotalsSql }

        // totals contexts other than the main one need their own rendering only when something is contextual
        val requiresMainRerender = (
            requiresSpecialTotals1 ||
                (if (dtForBaseView != null) dtForBaseView.requiresContextualRender else renderedTName.isContextual) ||
                sortedActiveJoins.any { it.requiresSpecialTotalsSql() }) ||
            renderedSqlAlwaysHaving?.isContextual == true ||
            renderedSqlAlwaysWhere?.isContextual == true

        // generated column alias -> field name
        val aliasesToNames = mutableMapOf<String, Any>()

        // Longer field names are aliased first; this order decides which fields are already in
        // aliasesToNames when each later alias is generated.
        val activeFieldsSortedForAlias = activeFieldMap.toList().sortedByDescending { it.first.length }

        // gather the generated aliases so new ones don't conflict with them
        activeFieldsSortedForAlias.forEach { (fieldName, _) ->
            if (parsedParams.fieldAliases.containsKey(fieldName)) {
                // fields with an explicit alias get no generated one
                return@forEach
            }
            // aliasesToNames is passed in so the new alias can be checked against those already taken.
            val selfRefAlias = htDialect.safeColumnName(fieldName, errorCollector, aliasesToNames)
            // If two field names would produce the same column name, the longer one is processed
            // first, and the shorter one is then checked against the alias the longer one took.
            aliasesToNames[selfRefAlias] = fieldName
        }

        // field name -> alias; explicit aliases override the generated ones
        val fieldAliases =
            aliasesToNames.entries.associate { (alias, name) -> name.toString() to alias } +
                parsedParams.fieldAliases

        // Every provisional aggregate field must be active, or getValue throws; fields with no
        // contingent type are dropped.
        val aggregateNamesWithContingentTypes =
            parsedParams.provisionalAggregateFields.mapNotNull { fieldName ->
                val field = activeFieldMap.getValue(fieldName)
                val contingentType = field.contingentType() ?: return@mapNotNull null
                field to contingentType
            }

        // builds the algebra payload for a totals context; null for non-main contexts when no re-render is needed
        val algebraMaker: (QueryParams.TotalsContext) -> Aragonite.SimpleAlgebraPayload? = { context ->
            if (!requiresMainRerender && context != QueryParams.TotalsContext.MAIN) {
                // For any context but MAIN, a null payload means nothing contextual needs rendering for
                // that context.
                null
            } else {
                // A derived table for the base view takes precedence over the rendered table name; only
                // when it is absent is renderedTName evaluated.
                val dialectBaseTable = dtForBaseView?.sqlTableName(context) ?: renderedTName.forContext(context)
                // The base table expression is aliased with the base view name, just as
                // sqlTableName() does.
                val dialectBaseView = dialect.sqlTableAlias(dialectBaseTable, baseView.name)

                // Rebuilt for each context because contingentOriginalSql takes the context.
                val aggNamesWithContingentTypes =
                    aggregateNamesWithContingentTypes.map { (field, contingentType) ->
                        val rawSql = field.preprocessedSql
                        field.baseField.name to ContingentTypeForField(
                            field,
                            rawSql,
                            field.contingentOriginalSql(context),
                            contingentType,
                        )
                    }.toMap()

                val request =
                    toWriterRequest(
                        dialectBaseView,
                        parsedParams,
                        internalParams,
                        sortedActiveJoins,
                        aggNamesWithContingentTypes,
                        requiredDerivedTables,
                        renderedSqlAlwaysWhere?.forContext(context),
                        renderedSqlAlwaysHaving?.forContext(context),
                        preprocessor,
                        filterExpressionSql,
                        context,
                    )
                val exploreInfo =
                    makeExploreForSqlWriter(
                        activeFieldMap,
                        fieldAliases,
                        materializationDts,
                        context,
                        lexpHandler,
                        errorCollector,
                        parsedParams,
                    )

                Aragonite.SimpleAlgebraPayload(
                    request,
                    exploreInfo.exploreForCalcite,
                    exploreInfo.tooBigSqls,
                )
            }
        }

        // Built from the MAIN payload, so the extents query shares the main query's joins and
        // filters.
        val extentsRequest = makeExtentsRequest(algebraMaker, binningLocationExtentFields)

        // Decided from the resolved types, so a measure whose contingent type is a distinct
        // percentile counts even when its declared type is not.
        val hasDistinctPercentiles =
            activeFieldMap.entries.any { (_, field) ->
                (field.contingentType() ?: field.baseField.type).let {
                    it == LookmlFieldType.MEDIAN_DISTINCT || it == LookmlFieldType.PERCENTILE_DISTINCT
                }
            } ||
                (
                    requiredDerivedTables.values.any {
                        it.usesDistinctPercentiles()
                    }
                    )

        // If two materializations share a table name, the later one wins.
        val materializationNamesToDts = materializations.map { it.first.tableName to it.second }.toMap()

        // MAIN always takes the non-null branch of algebraMaker, so the result is never null.
        val mainAlgebraPayload = algebraMaker(QueryParams.TotalsContext.MAIN)!!

        // user attributes used by the required derived tables count as used contingently too
        val userAttributesUsedContingentlyInSql = preprocessor.liquidRenderer.userAttributesUsed(true).toMutableMap()
        // The two userAttributesUsed calls differ only in their boolean flag. Both results are
        // copied into mutable maps so that derived-table attributes can be added to them.
        val userAttributesUsedContingently = preprocessor.liquidRenderer.userAttributesUsed(false).toMutableMap()
        // Derived table attributes are added to both maps and overwrite same-named entries; an
        // attribute missing from userAttributeMap is recorded with a null value.
        for (dt in requiredDerivedTables.values) {
            val userAttributesUsedInDts =
                dt.usedUserAttributes().map { it to internalParams.userAttributeMap[it]?.value }.toMap()
            userAttributesUsedContingentlyInSql.putAll(userAttributesUsedInDts)
            userAttributesUsedContingently.putAll(userAttributesUsedInDts)
        }

        // algebraMaker is passed on as contextualPayloadMaker, so the payloads for other totals
        // contexts are built after this method returns, from the same preprocessor and collector.
        return PreparedQueryImpl(
            distilledForAlgebra = mainAlgebraPayload,
            htDialect = dialect,
            errorCollector.toUpstreamErrors(),
            requiredDerivedTables,
            this,
            queryParams =
                FinalizedQueryParams(
                    parsedParams,
                    preprocessor,
                    fieldAliases,
                    internalParams,
                    dialect,
                    aggregateNamesWithContingentTypes.map { it.first.baseField.name },
                ),
            internalParams = internalParams,
            tmpMaterializationNamesToDts = materializationNamesToDts,
            userAttributesUsedContingently = userAttributesUsedContingently,
            userAttributesUsedContingentlyInSql = userAttributesUsedContingentlyInSql,
            usesDistinctPercentiles = hasDistinctPercentiles,
            contextualPayloadMaker = algebraMaker,
            extentsRequest = extentsRequest,
            liquidRenderer = preprocessor.liquidRenderer,
            informationSchema = informationSchema,
            pivoter = pivoter,
        )

    }

    /**
     * Only the first filter key whose field has type LOCATION_BIN_LEVEL is used. Excluded fields
     * are included in this lookup. Returns null when no filter is on such a field.
     */
    private fun binningLocationExtentFields(queryParams: QueryParams): List<String>? {
        // find returns the first key, in filter iteration order, whose field has type
        // LOCATION_BIN_LEVEL, whether the field is excluded or not.
        val binLocationExtentFieldsName = queryParams.filters.keys.find {
            field -> getField(field, true)?.type == LookmlFieldType.LOCATION_BIN_LEVEL
        }
        return if (binLocationExtentFieldsName !== null) {
            // The bin field must have internallyCreatedFor set, or !! throws. That name is
            // qualified with the bin field's view to find the location definition whose extent
            // fields are returned.
            val binField = fieldMapAll.getValue(binLocationExtentFieldsName)
            val binLocationDef = fieldMapAll.getValue(
                qualifiedName(binField.internallyCreatedFor!!, binField.viewName)
            )
            LookmlField.allExtentFieldsForField(binLocationDef)
        } else {
            null
        }
    }

    private fun makeExtentsRequest(
        algebraMaker: (TotalsContext) -> SimpleAlgebraPayload?,
        binningExtentFields: List<String>?,
    ): Request? {
        // Returns null when there are no extent fields or when algebraMaker yields nothing for
        // MAIN.
        val extentFilteredRequest = if (binningExtentFields !== null) {
            algebraMaker(TotalsContext.MAIN)
                ?.request
                ?.let { request ->
                    // One row of the extent measures alone, under the query's filters.
                    request.copy(
                        limit = 1,
                        ungroupedFields = emptyList(),
                        groupedFields = emptyList(),
                        pivotFields = emptyList(),
                        pivotSortFields = null,
                        resultsSortFields = emptyList(),
                        subtotalFieldSets = null,
                        aggregateFields = binningExtentFields,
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
     * Returns (having, where). Either side is null when that SQL is not set.
     */
    private fun preprocessConstantSqls(preprocessor: Preprocessor): Pair<PreprocessedSqlToBeRenderedPromise?, PreprocessedSqlToBeRenderedPromise?> {
        // Each promise carries a ReferencingObject that names the clause and gives the explore's
        // location for any issues raised.
        val sqlAlwaysHavingProm = if (this.sqlAlwaysHaving != null) {
            preprocessor.preprocessPromise(
                this.sqlAlwaysHaving,
                this.baseView.name,
                this.exploreFileAndLineNumber,
                referencedBy = object : ReferencingObject {
                    override val name = "sql_always_having"
                    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = this@LookmlExplore.exploreFileAndLineNumber
                    // sql_always_having reports no aggregate-reference error type.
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
                referencedBy = object : ReferencingObject {
                    override val name = "sql_always_where"
                    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = this@LookmlExplore.exploreFileAndLineNumber
                    // sql_always_where, unlike sql_always_having, reports
                    // DIMENSIONS_CANNOT_REFERENCE.
                    override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? {
                        return ReferencingObject.AggregteReferenceErrorType.DIMENSIONS_CANNOT_REFERENCE
                    }
                },
            )
        } else { null }

        return Pair(sqlAlwaysHavingProm, sqlAlwaysWhereProm)
    }

    /**
     * Every problem is reported rather than stopping at the first one. The result is false if any
     * problem was found. The user attribute and the field are checked independently.
     */
    internal fun validateAccessFilter(
        accessFilter: AccessFilter,
        internalParams: QueryInternalParameters,
        errorCollector: LookmlErrorCollector,
        forValidator: Boolean = false,
    ): Boolean {
        // Starts true and is only ever set to false, so every check below runs even after one
        // fails.
        var valid = true
        // Looked up in fieldMap directly, with no alias translation, so an excluded field or an
        // alias counts as unknown below.
        val field = fieldMap[accessFilter.field]
        val userAttributeMap = internalParams.userAttributeMap
        val userAttributeInfo = userAttributeMap[accessFilter.userAttributeName]
        val uaValue = userAttributeInfo?.value
        // The attribute checks below are exclusive, so only the first matching condition is
        // reported. A missing value is accepted when forValidator is true.
        if (userAttributeInfo != null && accessFilter.userAttributeName != null) {
            // Non-defaultable attribute with an error message is fatal, regardless of value
            if (userAttributeInfo.nonDefaultable && userAttributeInfo.errorMessage != null) {
                // Uses fatalError rather than an issue template, with the message taken from the
                // user attribute itself.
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
            // Reached when the attribute is not in the map or has no name; a null name is reported
            // as an empty string.
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.DNE_USER_ATTRIBUTE,
                accessFilter.fileAndLineNumber,
                listOf(accessFilter.userAttributeName ?: ""),
            )
            valid = false
        }

        // A missing field and an unknown field are reported with different templates, and at most
        // one of them per call.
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

    /**
     * A fresh collector is used on each call. It is seeded with the explore definition errors, so
     * those appear in every result.
     */
    override fun validate(internalParams: QueryInternalParameters): UpstreamLookmlErrors {
        val validatingErrorCollector = LookmlErrorCollectorImpl(exploreName = this.name)
        validatingErrorCollector.mergeUpstreamErrors(exploreDefErrors)

        // The preprocessor gets empty query params, so only explore-level definitions are
        // exercised.
        val preprocessor = Preprocessor(
            this,
            QueryParamsFromRaw(emptyMap()),
            internalParams,
            validatingErrorCollector,
        )
        // activate all joins and fields before validating
        for (joinName in joinMap.keys) {
            // Each join is activated with the default arguments, unlike prepareQuery's final pass,
            // which passes turnJoinsOn = false.
            preprocessor.activateJoin(joinName)
        }

        val activeJoins = preprocessor.activeJoins.values.filter { it.on }
        val outerJoinNames = computeJoinFanouts(activeJoins).toSet()
        // Set before any field is activated in the loop below.
        preprocessor.setOuterJoins(outerJoinNames)

        // validateFieldValueFormats
        val valueFormatValidator = ValidateValueFormat(validatingErrorCollector)
        for ((fieldMapKey, field) in fieldMap) {
            // Called only for the issues it records. The result is not kept.
            resolvedMaybeAliasedFieldName(fieldMapKey, validatingErrorCollector)
            // fullValidation is set here, unlike the activations in prepareQuery.
            preprocessor.activateField(fieldMapKey, fullValidation = true)

            // validateValueFormat
            valueFormatValidator.validate(field.valueFormat, field.fileAndLineNum, field.type.baseType)
        }

        // Runs only after every field in fieldMap has been activated by the loop above.
        for (field in fieldMap.values) {
            preprocessor.validateFieldRuntimeLiquid(field)
        }

        // Validate access filters.
        for (accessFilter in accessFilters) {
            // Runs in validator mode, so an attribute with no value is not reported here.
            validateAccessFilter(accessFilter, internalParams, validatingErrorCollector, true)
        }

        alwaysFilter?.let { alwaysFilter ->
            for (field in alwaysFilter.keys) {
                validateAlwaysFilter(field, validatingErrorCollector)
            }
        }

        // Validate conditionally filters.
        conditionallyFilter?.let {
            // Receives only this explore and the collector; the conditionallyFilter value itself
            // is not passed.
            SmartQueryParams.parseAndValidateConditionalFilters(this, validatingErrorCollector)
        }

        // Called for the issues preprocessing records. The returned promises are not used.
        preprocessConstantSqls(preprocessor)

        // Always joins
        for (join in this.alwaysJoin) {
            // Every always_join name must be a join of this explore.
            if (!joinMap.containsKey(join)) {
                validatingErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.UNKNOWN_ALWAYS_JOIN,
                    exploreFileAndLineNumber,
                    listOf(join),
                )
            }
        }

        // Access Grants
        this.requiredAccessGrants?.let {
            for (requiredAccessGrant in it) {
                // Unknown grants on the explore are reported at the explore's location. Grants on
                // the base view are reported at the base view's location.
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
            // The table must be loaded and required first, because the getValue below throws if
            // the name is not in requiredDerivedTables.
            preprocessor.loadAndRequireTable(baseView.basedOnViewName)
            // The required table's rawSql is checked under the view the base view is based on.
            preprocessor.preprocessTableSqlForErrors(
                preprocessor.requiredDerivedTables.getValue(baseView.basedOnViewName).rawSql(),
                baseView.basedOnViewName,
                baseView,
            )
        } else {
            preprocessor.preprocessAndRender(
                baseView.sqlTableName,
                baseView.name,
                baseView.fileAndLineNum,
            )
        }
        // Requires the derived tables loaded so far, including the base view's, before the
        // aggregate tables are loaded below.
        preprocessor.requireDerivedTables()

        val aggClauseNames = aggregateTableNames.map {
            preprocessor.loadAndRequireTable(it)
        }

        val joinViewLabelCollisionList = mutableMapOf<String, String>()
        // A join with a top-level view_label skips both the derived-table SQL check and the label
        // collision check.
        for (join in this.joins) {
            // if the `view_label` is defined at the top-level of the `join` then we don't need to
            // run the below check
            if (join.viewLabel?.rawValue() != null) {
                continue
            }
            // Collisions are keyed by the underlying view, so joins of different views that share
            // a label are never compared.
            val currentJoinName = join.basedOnViewName
            val currentJoin = join.view
            // As in the base view check, getValue expects this derived table among
            // requiredDerivedTables, here under join.view.name, or it throws.
            if (join.view.isDerivedTable) {
                preprocessor.preprocessTableSqlForErrors(
                    preprocessor.requiredDerivedTables.getValue(join.view.name).rawSql(),
                    join.view.name,
                    join.view,
                )
            }

            // check to see joins referring to the same view if they've set the `view_label` to some
            // declared value, if there is a collision in view labels, then we emit an error
            if (currentJoin.declaredLabel == null) {
                continue
            }

            // The key is the based-on view name, and the first join for each view is recorded. For
            // example, if joins a and b are both based on view users and both have a declared
            // label, b is reported with a named as the earlier join.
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

        return validatingErrorCollector.toUpstreamErrors()

    }

    // The included fields by kind.
    val measures: List<LookmlField> get() = fieldMap.values.filter { it.isMeasure }
    /**
     * Filter-only fields belong to neither list, and both lists come only from included fields.
     */
    val dimensions: List<LookmlField> get() = fieldMap.values.filter { !it.isMeasure && !it.isFilterOnly() }

    /** The names of the explore's fields that a filter expression refers to, as `${view.field}`. */
    fun usedFields(filterExpression: String, errorCollector: LookmlErrorCollector): List<String> {
        val used = mutableListOf<String>()
        // Each reference the parser reports is qualified with viewName unless it already has a
        // dot, then resolved with alias handling. References that resolve to nothing are left out.
        LookmlUtils.parseLookerRefs(filterExpression, null) { ref, _ ->
            resolvedMaybeAliasedFieldName(qualifiedName(ref, viewName), errorCollector)?.let { used += it }
        }
        // distinct keeps first occurrences, so a field referenced twice appears once, at its first
        // position.
        return used.distinct()
    }

    /**
     * Pairs the writer explore with the placeholder-to-SQL map that EnsureSqlNotTooBig filled.
     */
    private data class AugmentedExploreInfoForCalcite(
        val exploreForCalcite: LookmlObjectTypes.Explore,
        val tooBigSqls: Map<String, String>,
    )

    /**
     * toWriterRequest turns each of these into a ContingentAggregateInfo from the original SQL and
     * the name of the contingent type.
     */
    private data class ContingentTypeForField(
        val activeField: ActiveField,
        val preparedSql: String,
        val originalSql: String,
        val contingentType: LookmlFieldType,
    )

    companion object {
        /**
         * A placeholder is this prefix followed by 32 word characters, the form TOO_BIG_SQL_REGEX
         * matches.
         */
        const val TOO_BIG_SQL_PREFIX = "_too_big_sql_"
        // Group 1 is the key under which EnsureSqlNotTooBig keeps the SQL.
        val TOO_BIG_SQL_REGEX = Regex("$TOO_BIG_SQL_PREFIX(\\w{32})")
        const val TOO_BIG_FIELD_FIELD_SQL_LENGTH = 2048


        // Prefixes the view name unless the field name is already qualified.
        fun qualifiedName(fieldName: String, viewName: String?): String =
            if (!fieldName.contains('.') && viewName != null)
                "$viewName.$fieldName"
            else
                fieldName

        /**
         * Only a name with exactly one dot is split: "orders.id" gives ("orders", "id"), and "id"
         * gives (null, "id").
         */
        fun splitName(qualifiedFieldName: String): Pair<String?, String> {
            val split = qualifiedFieldName.split('.')
            return if (split.size == 2)
                Pair(split.first(), split.last())
            else
                Pair(null, split.first())
        }

        /**
         * Returns the non-measure fields named in either the filters or the selected fields, each
         * once and sorted by name. Names that resolve to no field, and LookmlFields with
         * internallyCreatedFor set, are left out.
         */
        @JvmStatic
        fun measureDrillPathFields(explore: Explore, queryParams: QueryParams): List<Field> =
            (queryParams.filters.keys + queryParams.fields)
                .distinct()
                .mapNotNull { fName ->
                    val field = if (queryParams is FinalizedQueryParams) {
                        // Finalized params resolve names through their smartQueryParams instead of
                        // the explore.
                        queryParams.smartQueryParams.getField(fName)
                    } else {
                        // Other params resolve names through the explore with the default
                        // allowExcluded.
                        explore.getField(fName)
                    }
                    // A rejected field becomes null here, so mapNotNull drops it.
                    field.takeIf {
                        // Fields created internally for another field are left out, along with
                        // measures and unresolved names.
                        it != null &&
                                !it.isMeasure &&
                                (it !is LookmlField || it.internallyCreatedFor == null)
                    }
                }
                .sortedBy { it.name }
    }
}
