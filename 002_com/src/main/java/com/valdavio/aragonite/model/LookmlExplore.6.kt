/*
 * Turns a query request against one explore into a PreparedQuery. Errors from the model and the
 * explore definition are merged first. The raw params are parsed into SmartQueryParams, and a
 * Preprocessor then activates fields, joins and derived tables from the requested fields, access
 * filters, turtles, binning extents, constant SQL, filter expression and always-joins. Outer joins
 * must be assigned before activateFieldsInQuery and requireDerivedTables run. After that, liquid
 * SQL is rendered, column aliases are assigned, and an algebraMaker closure is built that turns
 * any totals context into an algebra payload. Its MAIN result, together with that closure, goes
 * into the returned PreparedQueryImpl.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Pivoter
import com.valdavio.aragonite.interfaces.PreparedQuery
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.prepare.FinalizedQueryParams
import com.valdavio.aragonite.prepare.PreparedQueryImpl
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes

/**
 * Explore backed by a base view and named joins; joinMap is keyed by join name, and the same name
 * is looked up when activating or reporting joins.
 */
data class LookmlExplore(
  val htDialect: HTDialect,
  private val errorsFromModel: LookmlErrorCollector.UpstreamLookmlErrors?,
  private val joinMap: Map<String, LookmlJoin>,
  val baseView: LookmlView,
  override val name: String,
) : Explore, ExploreProperties {
  /**
   * Keeps joinMap's iteration order so the active joins can be listed in declaration order further
   * down.
   */
  private val joins: List<LookmlJoin> = joinMap.values.toList()

  /**
   * Runs the full preparation pipeline once per call, and every call gets its own error collector
   * and Preprocessor, so no activation state is shared between calls.
   */
  override fun prepareQuery(
    params: QueryParams,
    internalParams: QueryInternalParameters,
    lexpHandler: LexpHandler,
    informationSchema: LookmlObjectTypes.InformationSchema?,
    pivoter: Pivoter?,
  ): PreparedQuery {
    // Issues are collected here rather than thrown, and errorCollector.toUpstreamErrors() hands
    // them to the result.
    val errorCollector = LookmlErrorCollectorImpl(exploreName = name)
    errorCollector.mergeUpstreamErrors(errorsFromModel)
    errorCollector.mergeUpstreamErrors(getExploreDefErrors())
    val dialect = htDialect
    val parsedParams =
      SmartQueryParams(
        this,
        params = params,
        internalParams = internalParams,
        errorCollector = errorCollector,
        lexpHandler = lexpHandler,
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
    // Activates every requested field; the false argument is passed to each of these calls.
    parsedParams.forEachField { fieldName ->
      preprocessor.prepareField(fieldName, false)
    }
    // make sure the fields of the effective access filters get preprocessed
    parsedParams.effectiveAccessFilters().forEach { filter ->
      filter.field?.let { fieldName ->
        // fields that can't be found are skipped
        getField(fieldName) ?: return@forEach
        // An access filter names its field without the base view, so it is qualified against the
        // base view before activation.
        val qualifiedName = qualifiedName(fieldName, baseView.name)
        preprocessor.partiallyActivateField(qualifiedName)
      }
    }
    // Also do this for the dimension, measure and filter fields of the turtles
    parsedParams.turtles.values.forEach { turtle ->
      (listOf(turtle.dimension, turtle.measure) + turtle.filters.keys).forEach {
        // Turtle dimension, measure and filter keys are activated as given, and names that
        // getField cannot resolve are dropped without an error.
        if (getField(it) != null) {
          preprocessor.partiallyActivateField(it)
        }
      }
    }
    // Also partially activate the location extent fields used for binning
    val binningLocationExtentFields = binningLocationExtentFields(parsedParams)
    // A null result means no binning extents are needed, and the same value is later passed to
    // makeExtentsRequest.
    binningLocationExtentFields?.forEach { fieldName -> preprocessor.partiallyActivateField(fieldName) }
    // The constant always-having and always-where SQLs are preprocessed now but rendered only
    // after all activation has finished.
    val (sqlAlwaysHavingProm, sqlAlwaysWhereProm) = preprocessConstantSqls(preprocessor)
    val filterExpressionSql =
      parsedParams.filterExpressionSql(filterExpression = parsedParams.filterExpression, lexpHandler, true)
    if (filterExpressionSql != null) {
      preprocessor.preprocessFilterExpressionSql(filterExpressionSql)
    }
    // Always-join names missing from joinMap become UNKNOWN_ALWAYS_JOIN issues instead of failing
    // the query.
    alwaysJoin.forEach { joinName ->
      if (joinMap.containsKey(joinName)) {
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
    // Only joins already active at this point, and only those with an `on` flag, feed the fanout
    // computation; toSet drops duplicate names.
    val outerJoinNames = computeJoinFanouts(activeOnJoins).toSet()
    // Must be set before activateFieldsInQuery and requireDerivedTables below, which run after
    // this assignment.
    preprocessor.outerJoins = outerJoinNames
    // a derived base view needs its table loaded and required
    if (baseView.isDerivedTable) {
      // For a derived base view, the table it is based on is loaded and required before field
      // activation.
      preprocessor.loadAndRequireTable(baseView.basedOnViewName)
    }
    preprocessor.activateFieldsInQuery()
    preprocessor.requireDerivedTables()

    // Liquid is rendered after derived tables are required; the result is queried later for
    // isContextual and per-context SQL.
    val renderedSqlAlwaysHaving = sqlAlwaysHavingProm?.let {
      preprocessor.liquidRenderer.multiContextualLiquidRender(
        template = it.sql,
        baseViewName = baseView.name,
        type = LiquidHandler.LiquidRenderType.SQL,
        fileAndLineNumber = exploreFileAndLineNumber,
      )
    }
    val renderedSqlAlwaysWhere = sqlAlwaysWhereProm?.let {
      preprocessor.liquidRenderer.multiContextualLiquidRender(
        template = it.sql,
        baseViewName = baseView.name,
        type = LiquidHandler.LiquidRenderType.SQL,
        fileAndLineNumber = exploreFileAndLineNumber,
      )
    }

    val activeFieldMap = preprocessor.activeFields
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
    // Null when the base view's basedOnViewName has no required derived table; the rendered sql
    // table name is used in that case.
    val dtForBaseView = requiredDerivedTables[baseView.basedOnViewName]

    val materializationDts = materializations.map { it.first }

    // Computed eagerly here, so joins activated by the loop just below are not in this list.
    val sortedActiveJoins = joins.mapNotNull { activeJoinMap[it.name] }

    // activate every join of the join map
    joinMap.keys.forEach { joinName ->
      preprocessor.activateJoin(joinName, customMeasuresOnly = false, inAragornite = true)
    }

    // Lazy so the base table name is rendered only when dtForBaseView is null, since both uses sit
    // behind that check.
    val renderedTName by lazy {
      preprocessor.preprocessAndRender(
        sqlTableName = baseView.sqlTableName,
        baseViewName = baseView.name,
        fileAndLineNumber = baseView.fileAndLineNum,
        referencingObject = baseView,
      )
    }
    parsedParams.fields.forEach { fd ->
      val field = parsedParams.getField(fd)
      preprocessor.validateFieldRuntimeLiquid(field)
    }

    // True if even one active field needs special totals SQL, which forces re-rendering for
    // non-main totals contexts.
    val requiresSpecialTotals1 = activeFieldMap.values.toList().any { it.requiresSpecialTotalsSql }

    // totals contexts other than the main one need their own rendering only when something is contextual
    val requiresMainRerender = (
      requiresSpecialTotals1 ||
        (if (dtForBaseView != null) dtForBaseView.requiresContextualRender else renderedTName.isContextual) ||
        sortedActiveJoins.any { it.requiresSpecialTotalsSql() }) ||
      renderedSqlAlwaysHaving?.isContextual == true ||
      renderedSqlAlwaysWhere?.isContextual == true

    // generated column alias -> field name
    val aliasesToNames = mutableMapOf<String, String>()

    // Longest names are aliased first. For example, "users.name_full" (15 characters) picks its
    // alias before "users.name" (10 characters), and each pick sees the aliases already taken in
    // aliasesToNames.
    val activeFieldsSortedForAlias = activeFieldMap.toList().sortedByDescending { it.first.length }

    // gather the generated aliases so new ones don't conflict with them
    activeFieldsSortedForAlias.forEach { (fieldName, _) ->
      if (parsedParams.fieldAliases.containsKey(fieldName)) {
        // fields with an explicit alias get no generated one
        return@forEach
      }
      // aliasesToNames is passed in so the dialect can see the aliases already taken.
      val selfRefAlias = htDialect.safeColumnName(fieldName, errorCollector, aliasesToNames)
      aliasesToNames[selfRefAlias] = fieldName
    }

    // field name -> alias; explicit aliases override the generated ones
    val fieldAliases =
      aliasesToNames.entries.associate { (alias, name) -> name to alias } +
        parsedParams.fieldAliases

    // getValue throws if a provisional aggregate field is not in the active field map, so every
    // such field must have been activated above.
    val aggregateNamesWithContingentTypes =
      parsedParams.provisionalAggregateFields.mapNotNull { fieldName ->
        val field = activeFieldMap.getValue(fieldName)
        // Fields without a contingent type are dropped and are not treated as aggregates.
        val contingentType = field.contingentType() ?: return@mapNotNull null
        field to contingentType
      }

    // builds the algebra payload for a totals context; null for non-main contexts when no re-render is needed
    val algebraMaker: (QueryParams.TotalsContext) -> Aragonite.SimpleAlgebraPayload? = { context ->
      if (!requiresMainRerender && context != QueryParams.TotalsContext.MAIN) {
        // Skipped contexts yield null, so callers must handle null for every context except MAIN.
        null
      } else {
        // A required derived table supplies the context-specific table name; otherwise the lazily
        // rendered base table name is used.
        val dialectBaseTable = dtForBaseView?.sqlTableName(context) ?: renderedTName.forContext(context)
        val dialectBaseView = dialect.sqlTableAlias(dialectBaseTable, baseView.name)

        val aggNamesWithContingentTypes =
          aggregateNamesWithContingentTypes.map { (field, contingentType) ->
            val rawSql = field.preprocessedSql
            // Keyed by base field name, so if two fields share a base name, toMap keeps the later
            // one.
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

    // Extents requests are built through the same algebraMaker, so they use the same per-context
    // rendering rules.
    val extentsRequest = makeExtentsRequest(algebraMaker, binningLocationExtentFields)

    // Distinct percentiles count if any active field's effective type (its contingent type, else
    // its base type) is MEDIAN_DISTINCT or PERCENTILE_DISTINCT, or if any required derived table
    // uses them.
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

    val materializationNamesToDts = materializations.map { it.first.tableName to it.second }.toMap()

    // MAIN always reaches the non-null branch, because the null branch requires context != MAIN,
    // so the `!!` cannot fail.
    val mainAlgebraPayload = algebraMaker(QueryParams.TotalsContext.MAIN)!!

    // user attributes used by the required derived tables count as used contingently too
    val userAttributesUsedContingentlyInSql = preprocessor.liquidRenderer.userAttributesUsed(true).toMutableMap()
    val userAttributesUsedContingently = preprocessor.liquidRenderer.userAttributesUsed(false).toMutableMap()
    // User attributes used by the required derived tables overwrite the renderer's entries. A name
    // missing from userAttributeMap maps to null.
    for (dt in requiredDerivedTables.values) {
      val userAttributesUsedInDts =
        dt.usedUserAttributes().map { it to internalParams.userAttributeMap[it]?.value }.toMap()
      userAttributesUsedContingentlyInSql.putAll(userAttributesUsedInDts)
      userAttributesUsedContingently.putAll(userAttributesUsedInDts)
    }

    // algebraMaker is passed along with the MAIN payload, so other totals contexts can be built
    // later from the state captured here.
    return PreparedQueryImpl(
      distilledForAlgebra = mainAlgebraPayload,
      htDialect = dialect,
      errorCollector.toUpstreamErrors(),
      requiredDerivedTables,
      this,
      params =
        FinalizedQueryParams(
          parsed = parsedParams,
          preprocessor = preprocessor,
          fieldsToFinalSql = fieldAliases,
          passedInternalParams = internalParams,
          htDialect = dialect,
          dimsUsedAsAggregates = aggregateNamesWithContingentTypes.map { it.first.baseField.name },
        ),
      passedInternalParams = internalParams,
      materializationNamesToDts = materializationNamesToDts,
      usedUserAttributesContingently = userAttributesUsedContingently,
      usedUserAttributesContingentlyInSql = userAttributesUsedContingentlyInSql,
      hasDistinctPercentiles = hasDistinctPercentiles,
      contextualizeRequestToDerivedTables = algebraMaker,
      extentsRequest = extentsRequest,
      liquidRenderer = preprocessor.liquidRenderer,
      informationSchema = informationSchema,
      pivoter = pivoter,
    )
  }
}
