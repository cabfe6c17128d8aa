/*
 * Resolves a requested query against a LookML explore into the parameters used to generate SQL and
 * shape results, delegating every QueryParams member it does not override to the wrapped params.
 * The init block runs once, in a fixed order where each step reads earlier ones: timezone, dynamic
 * fields, visible select fields, filters and the invisible fields that filters and selected fields
 * require, pivots, sorts, grouping mode, subtotals and the sort order they impose, default sorts,
 * access filters and totals. Problems are usually reported to errorCollector and the offending
 * item is dropped or ignored, so construction typically finishes with a partial query. The
 * grouped, ungrouped and aggregate lists are provisional; the methods taking a Preprocessor choose
 * the final lists once it is known whether the base view is outer. SimpleAddedParams records which
 * parameters were added or changed relative to the request.
 */
package com.valdavio.aragonite.prepare

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LexpHandler.LexpCompileType.CUSTOM_MEASURE_FILTER
import com.valdavio.aragonite.interfaces.LexpHandler.LexpCompileType.MEASURE_FILTER
import com.valdavio.aragonite.interfaces.LexpHandler.LexpCompileType.WHERE
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.QueryParams.Sort
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.dialects.HTDialect
import com.valdavio.liquid.LiquidParseException
import com.valdavio.liquid.LiquidTemplate
import com.valdavio.liquid.LiquidTemplate.Reference.StaticReference
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils
import liqp.TemplateContext
import liqp.filters.Filter
import liqp.nodes.LNode
import liqp.tags.Tag

/**
 * params supplies the members not overridden here, such as limit, columnLimit, dynamicFields and
 * filterExpression, which the class reads directly. lexpHandler is only used during construction,
 * for dynamic field definitions; filterExpressionSql takes its own handler.
 */
class SmartQueryParams(
  val explore: LookmlExplore,
  params: QueryParams,
  internal val internalParams: QueryInternalParameters,
  val errorCollector: LookmlErrorCollector,
  lexpHandler: LexpHandler,
) : QueryParams by params {
  /**
   * Requested field names that name an explore lookml query whose turtle() is non-null, mapped
   * from the query's name to that measure. Its keys are appended to every aggregateFields result,
   * after the checks made there.
   */
  val turtles: Map<String, LookmlObjectTypes.DimensionalizedMeasure>
  /**
   * True when ndtRequiringChain is non-empty; such queries keep inaccessible selected fields and
   * skip the default sorts computed in init.
   */
  val isNdtSourceQuery: Boolean
  /**
   * An NDT source query without the backwards-compatible explore source behaviour; for it
   * always_filter, conditionally_filter and access filters are not applied.
   */
  private val isAggregateTableSourceQuery: Boolean

  // Fields of the explore the user may access and that were not created internally.
  private val userAccessibleFieldMap: Map<String, LookmlField> by lazy {
    // Keeps an entry only when the field is accessible for the user's attributes and has no
    // internallyCreatedFor value. Built on first use, which is dynamic field preprocessing or
    // filterExpressionSql.
    explore.fieldMap.filterNot { (_, field) ->
      !(explore.fieldIsAccessible(field.name, internalParams.userAttributeMap) &&
        field.internallyCreatedFor == null)
    }
  }

  /**
   * Computed before dynamic fields are made, because DynamicFieldPreprocessor receives it.
   */
  override val queryTimezone: String?

  /**
   * A mapping of fields that were implicitly included in the fields because another field required
   * them, to the field that required them.
   */
  internal val invisibleRequiredFieldsToRequiringField: Map<String, String>
  /**
   * Measures sorted on that are not selected; they join the aggregates so the sort can be
   * computed, and aggregateFields hides them when visibleOnly is set unless they were originally
   * requested.
   */
  private val invisibleAggSorts: Collection<String>
  /**
   * Filter requirements first, then each visible select field with its requirements, de-duplicated
   * keeping the first occurrence.
   */
  override val fields: List<String>
  /**
   * Insertion-ordered, so request order survives list expansion and alias resolution.
   */
  private val visibleSelectFields: Collection<String>
  /**
   * Raw requested names, taken before alias resolution; a field listed here stays visible even
   * when it is also an invisible requirement.
   */
  private val originalRequestedFields: Set<String>
  /**
   * The final sorts, minus the default sorts when table calculation sorts exist.
   */
  val resultSorts: List<QueryParams.Sort>
  /**
   * Requested sorts on table calculation names, including disabled calculations, in request order.
   */
  val tableCalcSorts: List<QueryParams.Sort>
  /**
   * Excludes pivots. The init branch fills either this list or provisionallyUngroupedFields and
   * leaves the other empty.
   */
  private val provisionallyGroupedFields: List<String>
  private val provisionallyUngroupedFields: List<String>
  /**
   * Selected measures plus invisibleAggSorts, or empty when grouping is cancelled.
   */
  val provisionalAggregateFields: List<String>
  /**
   * Resolved subtotal fields that passed validation, in request order.
   */
  override val subtotals: List<String>


  val activeFilterOnlyFields: Set<LookmlField> by lazy(ActiveFilterOnlyFieldsSupplier(this))


  /**
   * Requested pivots that are selected non-measures, each expanded with its order_by field, liquid
   * dependencies and required fields.
   */
  override val pivots: List<String>
  /**
   * Mutable because init may first add a default pivot sort, then replace or extend it with
   * requested and implied pivot sorts.
   */
  override val pivotSorts: MutableList<QueryParams.Sort>

  /**
   * The set forEachField visits first: the ungrouped fields, or grouped plus aggregate plus pivot
   * fields.
   */
  private val allFields: Set<String>

  /**
   * Whether the pivot is done in SQL: there are pivots, grouped fields and aggregate fields, and the
   * dialect supports pivoting in the database.
   */
  val pivotInSql: Boolean
  /**
   * True only when requested and none of the blocking conditions checked in init hold.
   */
  override val allowLargeResults: Boolean
  /**
   * Per field, the conditions of its access filters that validated; invalid ones are dropped here
   * but kept as null in accessFilterConditionsDeclared.
   */
  val accessFilterConditions: Map<String, List<LookmlObjectTypes.ConditionDef>>
  // A failed access filter keeps a null condition here, for accessFilterConditionMap.
  private val accessFilterConditionsDeclared: Map<String, List<LookmlObjectTypes.ConditionDef?>>

  /**
   * Consulted before the explore by getField and lookupField, so a dynamic field shadows an
   * explore field of the same name.
   */
  val dynamicFieldMap: Map<String, Field>
  /**
   * Keyed by resolved field name: requested filters after user attribute substitution, then
   * always_filter and conditionally_filter entries.
   */
  override val filters: Map<String, String>
  override val fillFields: List<String>
  override val sorts: List<QueryParams.Sort>
  /**
   * Dynamic field entries with a non-blank table_calculation, excluding those whose is_disabled
   * holds anything other than null or false.
   */
  val tableCalcDefinitions: List<Map<String, Any>>
  override val total: Boolean
  override val rowTotal: QueryParams.RowTotalKind?
  val addedParams: AddedParams

  /**
   * Later steps read earlier assignments: getField and resolvedMaybeAliasedFieldName read
   * dynamicFieldMap, pivots and sorts read fields, and subtotals and default sorts read the
   * groupings. Moving a step can change results or read a property before it is assigned.
   */
  init {
    // Kept raw so later visibility checks compare against exactly what was asked for.
    originalRequestedFields = params.fields.toSet()
    isNdtSourceQuery = internalParams.ndtRequiringChain.isNotEmpty()
    isAggregateTableSourceQuery =
      isNdtSourceQuery && !internalParams.backwardsCompatExploreSourceNdtBehavior

    // Fill fields that resolve to no field are dropped without an error.
    fillFields = params.fillFields.mapNotNull(::resolvedMaybeAliasedFieldName)

    turtles =
      params.fields
        .mapNotNull { fieldName ->
          val query = explore.lookmlQueries[fieldName]
          val measure = query?.turtle()
          if (query != null && measure != null) {
            query.name to measure
          } else {
            null
          }
        }
        .toMap()

    // Local instance filled during init and published as the addedParams property at the end; its
    // sorts getter reads this object's sorts and pivotSorts when called, not now.
    val addedParams = SimpleAddedParams()

    // May record the model timezone in addedParams when the user gave none.
    queryTimezone =
      calculateQueryTimezone(params.queryTimezone, internalParams, addedParams)

    // Parse the dynamic fields JSON, keeping only the entries that are objects.
    val parsedDynamicFields =
      dynamicFields
        ?.let {
          // Entries that are not JSON objects are dropped without error, and a null dynamicFields
          // gives an empty list.
          try {
            jacksonObjectMapper()
              .readValue(dynamicFields, List::class.java)
              .mapNotNull { def -> def as? Map<String, Any> }
          } catch (jme: JsonMappingException) {
            // JsonMappingException is a subclass of JsonProcessingException, so it has to be
            // caught first; it covers well-formed JSON that does not map to a List.
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.DYNAMIC_FIELDS_JSON_MUST_BE_ARRAY,
            )
            null
          } catch (jpe: JsonProcessingException) {
            // Any other Jackson failure, such as malformed JSON, reports the raw string.
            errorCollector.addIssueFromTemplate(
              template = LookmlErrorTemplate.INVALID_DYNAMIC_FIELDS_JSON,
              templateArgs = listOf(dynamicFields),
            )
            null
          }
        } ?: emptyList()

    // A definition counts as a dimension or measure when table_calculation is absent, not a
    // string, or blank: for null the safe call yields null and null != false is true; only a
    // non-blank string yields false.
    val (dynamicDimensionAndMeasureDefs, tableCalcDefs) =
      parsedDynamicFields.partition { (it["table_calculation"] as? String)?.isBlank() != false }
    // Only a missing, null or Boolean false is_disabled keeps a calculation; true or the string
    // "false" both drop it.
    tableCalcDefinitions =
      tableCalcDefs.filterNot { def ->
        val disabled = def["is_disabled"]
        disabled != null && disabled != false
      }
    // Built from all calculation definitions, so sorts on disabled calculations still count as
    // calculation sorts.
    val tableCalcNames = tableCalcDefs.mapNotNull { it["table_calculation"] as? String }.toSet()

    // The presence of a dimension key decides; every other definition is treated as a measure.
    val (dynamicDimensionDefs, dynamicMeasureDefs) =
      dynamicDimensionAndMeasureDefs.partition { it["dimension"] != null }
    // Keyed by the dimension or measure name; entries with neither as a string are left out, and a
    // later duplicate name replaces an earlier one.
    val dynamicFieldDefMap =
      dynamicDimensionAndMeasureDefs
        .mapNotNull { def -> ((def["dimension"] ?: def["measure"]) as? String)?.let { it to def } }
        .toMap()

    /**
     * This map contains all the dynamic fields that will be used in this query, keyed by their
     * unique 'name' in the scope of the query.
     */
    val dynamicFieldMapBuilding = mutableMapOf<String, Field>()
    // The preprocessor sees only accessible, non-filter explore fields and is handed
    // dynamicFieldMapBuilding as dynamicFieldsMadeMap; nothing else in this class writes that map
    // before it becomes dynamicFieldMap.
    if (dynamicDimensionDefs.isNotEmpty() || dynamicMeasureDefs.isNotEmpty()) {
      val dynamicFieldPreprocessor =
        DynamicFieldPreprocessor(
          explore = explore,
          queryTimezone = queryTimezone,
          dynamicFieldDefMap = dynamicFieldDefMap,
          dynamicFieldsMadeMap = dynamicFieldMapBuilding,
          errorCollector = errorCollector,
          internalParams = internalParams,
          lexpHandler = lexpHandler,
          fieldMap =
            userAccessibleFieldMap.filterNot { (_, field) -> field.isFilter },
        )

      // Every dimension definition is passed before any measure definition.
      dynamicDimensionDefs.forEach { dimDef ->
        dynamicFieldPreprocessor.makeDynamicField(dimDef, emptySet())
      }
      dynamicMeasureDefs.forEach { measureDef ->
        dynamicFieldPreprocessor.makeDynamicField(measureDef, emptySet())
      }
    }
    // The same mutable map object, exposed read-only.
    dynamicFieldMap = dynamicFieldMapBuilding

    /**
     * This loop filters out the fields that are determined inaccessible based on User_Attribute
     * values.
     */
    visibleSelectFields =
      explore
        .expandFieldList(params.fields, null)
        .mapNotNullTo(LinkedHashSet()) { field ->
          val fieldName = resolvedMaybeAliasedFieldName(field) ?: return@mapNotNullTo null
          // Dynamic fields skip the access check and NDT source queries keep every resolvable
          // field; otherwise inaccessible fields disappear without an error.
          val resultField = getField(fieldName) ?: return@mapNotNullTo null
          if (
            !isNdtSourceQuery &&
              !resultField.dynamic &&
              !explore.fieldIsAccessible(resultField.name, internalParams.userAttributeMap)
          ) {
            return@mapNotNullTo null
          }
          fieldName
        }

    // Resolve the requested filters, adding the fields that filters and parameters require and
    // substituting user attribute references in the filter values.
    val invisibleRequiredFieldsToRequiringField = mutableMapOf<String, String>()
    // Only explore fields get entries, keyed by field name, so dynamic fields contribute no liquid
    // dependencies.
    val liquidRequiredFieldMap = computeLiquidFieldDependencies(visibleSelectFields)
    // When subtotals are requested and the dialect needs a subtotal sort direction,
    // addFieldToSelect puts each field right after its order_by field instead of after all its
    // requirements.
    val requiresSubtotalForceSort =
      params.subtotals.isNotEmpty() &&
        explore.htDialect.requiredSubtotalSortDirection() != null
    // Fields required by filtered filter-only fields and parameters; they go at the front of
    // fields.
    val firstLevelFilterReqFields = mutableListOf<String>()

    val replacedFilters = mutableMapOf<String, String>()
    params.filters.forEach { (fieldName, filterVal) ->
      val field = resolvedMaybeAliasedFieldName(fieldName)
      // An unresolvable filter name is reported and skipped.
      if (field == null) {
        errorCollector.addIssueFromTemplate(
          template = LookmlErrorTemplate.INVALID_FILTER_FIELD,
          templateArgs = listOf(fieldName),
        )
        return@forEach
      }
      val fieldObj = getField(field)

      // If requesting a field without access, just pretend nothing was passed in.
      if (
        fieldObj != null &&
          (fieldObj.dynamic ||
            explore.fieldIsAccessible(fieldObj.name, internalParams.userAttributeMap))
      ) {
        // A field that cannot be filtered is reported, but its filter is still kept.
        if (!fieldObj.canFilter) {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.CANNOT_FILTER_ON_FIELD,
            templateArgs = listOf<String>(fieldObj.name),
          )
        }
        // Only filter and parameter fields pull their required fields into the select here; other
        // filtered fields do not.
        if (fieldObj.isFilter || fieldObj.isParameter) {
          addRequiredFieldsToSelect(
            fieldObj.name,
            liquidRequiredFieldMap,
            requiresSubtotalForceSort,
            invisibleRequiredFieldsToRequiringField,
            firstLevelFilterReqFields,
          )
        }
        // User attribute references in the value are rewritten by UserAttributeMatchReplacer,
        // which receives this instance, the same builders passed to addRequiredFieldsToSelect and
        // replacedFilters itself. A filter on an unknown or inaccessible field never reaches this
        // point and is dropped with no error.
        replacedFilters[field] =
          Aragonite.USER_ATTRIBUTE_LIQUID_REGEX.replace(
            filterVal,
            UserAttributeMatchReplacer(
              fieldObj,
              this,
              liquidRequiredFieldMap,
              requiresSubtotalForceSort,
              invisibleRequiredFieldsToRequiringField,
              firstLevelFilterReqFields,
              replacedFilters,
            ),
          )
      }
    }

    // always_filter entries are added with their declared values, skipping any whose key fails
    // validation or is already filtered under its requested or resolved name. validateAlwaysFilter
    // comes first in the condition, so every key is validated.
    if (explore.alwaysFilter != null && !isAggregateTableSourceQuery) {
      replacedFilters.putAll(
        explore.alwaysFilter
          .filterKeys { fieldName ->
            explore.validateAlwaysFilter(fieldName, errorCollector) &&
              !params.filters.containsKey(fieldName) &&
              !replacedFilters.containsKey(fieldName)
          }
      )
    }

    // Conditional filters are validated even for aggregate table source queries, so their errors
    // are reported, but only applied otherwise; putAll overwrites any entry with the same key.
    parseAndValidateConditionalFilters(
        explore = explore,
        errorCollector = errorCollector,
        filtersInQuery = params.filters,
      )
      ?.apply {
        if (!isAggregateTableSourceQuery) {
          replacedFilters.putAll(this)
        }
      }
    // filters is the builder map itself.
    filters = replacedFilters
    // Check filter values against the allowed values of their fields.
    filters.forEach { (fieldName, filterVal) ->
      val fieldWithFilter = getField(fieldName)
      // Dynamic fields have no location of their own, so their errors point at the explore.
      val fileAndLineNum =
        if (fieldWithFilter is LookmlField) {
          fieldWithFilter.fileAndLineNum
        } else {
          explore.exploreFileAndLineNumber
        }
      // An exact match on an allowed value passes. Otherwise carets are stripped and the value
      // compared with labels to pick the message: with allowed value "a" labelled "Apple", filter
      // "Apple" gets ALLOWED_VALUES_LABEL_NOT_ALLOWED and "b" gets
      // FILTER_NOT_ALLOWED_BY_ALLOWED_VALUES. The filter stays in filters either way.
      fieldWithFilter?.allowedValues?.apply {
        if (none { it.value == filterVal }) {
          val cleanedFilter = filterVal.replace("^", "")
          if (any { allowed -> allowed.label.rawValue() == cleanedFilter }) {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.ALLOWED_VALUES_LABEL_NOT_ALLOWED,
              fileAndLineNum,
              listOf(filterVal),
            )
          } else {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.FILTER_NOT_ALLOWED_BY_ALLOWED_VALUES,
              fileAndLineNum,
              listOf(filterVal),
            )
          }
        }
      }
    }

    /**
     * fields needs to contain all fields required for filters to be satisfied, and also the visible
     * select fields together with the fields they require
     */
    fields =
      firstLevelFilterReqFields
        .distinct()
        .plus(
          visibleSelectFields.flatMap { field ->
            addFieldToSelect(
              field,
              liquidRequiredFieldMap,
              requiresSubtotalForceSort,
              invisibleRequiredFieldsToRequiringField
            )
          }
        )
        .distinct()
    // A frozen copy; later init code uses the local mutable map of the same name, which shadows
    // this property and holds the same contents.
    this.invisibleRequiredFieldsToRequiringField = invisibleRequiredFieldsToRequiringField.toMap()

    /**
     * NB: this block drops pivots that are not among the selected fields, and pivots on measures
     * are rejected with an error.
     */
    pivots =
      params.pivots.flatMap { field ->
        val fieldName = resolvedMaybeAliasedFieldName(field) ?: return@flatMap emptyList()
        // Only pivots already present in fields are kept; an unresolvable or unselected pivot is
        // dropped without an error.
        val fieldObj = getField(fieldName)
        if (fieldObj != null && fields.contains(fieldName)) {
          // Pivoting on a measure is reported and that pivot is dropped.
          if (fieldObj.isMeasure) {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.CANNOT_PIVOT_MEASURE,
              templateArgs = listOf<String>(fieldName),
            )
            emptyList()
          } else {
            // The pivot expands to itself, its order_by field, its liquid dependencies and its
            // qualified required fields, so they pivot together; a pivot users.created_month
            // ordered by users.created_month_num yields both.
            val allFieldsArray = mutableListOf(fieldName)
            val orderBy = fieldObj.orderByField
            val requiredLiquidFields =
              liquidRequiredFieldMap.getOrDefault(fieldName, emptySet()).toList()

            val requiredFields =
              (fieldObj as? LookmlField)?.requiredFields?.map {
                LookmlExplore.qualifiedName(it, fieldObj.viewName)
              } ?: emptyList()
            orderBy?.apply { allFieldsArray.add(orderBy) }
            if (requiredLiquidFields.isNotEmpty()) allFieldsArray.addAll(requiredLiquidFields)
            if (requiredFields.isNotEmpty()) allFieldsArray.addAll(requiredFields)
            allFieldsArray.distinct()
          }
        } else {
          emptyList()
        }
      }
    // pivotableFields receives the measures in fields and groupableFields everything else,
    // including fields getField cannot resolve.
    val (pivotableFields, groupableFields) = fields.partition { field ->
      val fieldIsAgg =
        getField(field)?.let { it.isMeasure } == true
      fieldIsAgg
    }
    // Calculation sorts are held apart; only the DB sorts are processed below.
    val (tableCalcSorts, sorts) = partitionCalcSorts(params, tableCalcNames)
    this.tableCalcSorts = tableCalcSorts

    val rawSorts: MutableList<QueryParams.Sort> =
      sorts
        .mapNotNull { sort ->
          val field = getField(sort.field)
          // A sort is renamed to the resolved field's own name, so an aliased sort field becomes
          // canonical.
          val curSort =
            field?.let {
              if (it.name == sort.field) sort else sort.copy(field = it.name)
            }
          if (curSort == null || field == null) return@mapNotNull null

          // Sorts on requested pivots are dropped silently and sorts on unselected dimensions with
          // an error; sorts on unselected measures survive and later become invisibleAggSorts.
          if (
            field.name in params.pivots ||
              (!field.isMeasure && curSort.field !in fields)
          ) {
            if (field.name !in params.pivots) {
              errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.SORT_IGNORED_WHEN_COLUMN_NOT_SELECTED,
                templateArgs = listOf(curSort.field),
              )
            }
            return@mapNotNull null
          }

          // Follows the order_by chain; null means some field in the chain points at an unknown
          // field.
          val orderByFieldOrNull = resolveSortField(curSort.field)

          if (orderByFieldOrNull != null) {
            // When the field sorts by itself and was requested under that name, the sort is kept
            // unless it is on a measure while every non-measure is a pivot. That includes a
            // measure-only query: with fields [orders.count] groupableFields is empty, containsAll
            // is true and a requested orders.count sort is dropped.
            if (
              orderByFieldOrNull == curSort.field &&
                params.sorts.any { it.field == orderByFieldOrNull }
            ) {
              if (field.isMeasure && pivots.containsAll(groupableFields)) null else curSort
            } else {
              // Otherwise the sort moves to the order_by target, keeping direction and pivot
              // index.
              QueryParams.Sort(orderByFieldOrNull, curSort.isDesc, curSort.pivotIndex)
            }
          } else {
            // An unresolvable chain keeps the original sort under the same measure rule.
            if (field.isMeasure && pivots.containsAll(groupableFields)) null else curSort
          }
        }
        .toMutableList()

    // Checked only when requested; the first blocking condition reports its error and the rest are
    // not evaluated.
    allowLargeResults =
      params.allowLargeResults &&
        when {
          !explore.htDialect.supportsAllowLargeResults() -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_ALLOW_LARGE_RESULTS,
              templateArgs = listOf(explore.htDialect.label),
            )
            false
          }

          pivots.isNotEmpty() -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_PIVOTS,
            )
            false
          }

          tableCalcDefs.isNotEmpty() -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_TABLE_CALCS,
            )
            false
          }

          fillFields.isNotEmpty() -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_FILL_FIELDS,
            )
            false
          }

          // -1 means no row limit, the same sentinel resolvedLimit reads.
          limit != -1 -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_LIMIT,
            )
            false
          }

          else -> true
        }

    // Any filter on a measure, or an explore sql_always_having, keeps grouping in place below.
    val filterHasMeasure =
      filters.any { (fieldName) ->
        val field = getField(fieldName)
        field?.let { it.isMeasure } == true
      } || explore.sqlAlwaysHaving != null

    // Selected measures sit in pivotableFields, so this keeps only sorts on measures that were not
    // selected.
    this.invisibleAggSorts =
      rawSorts
        .mapNotNull { sort ->
          val field = sort.field
          val fieldIsAgg = getField(field)?.isMeasure == true
          if (fieldIsAgg && field !in pivotableFields) {
            field
          } else null
        }

    val allAggFields = pivotableFields + invisibleAggSorts
    // Precedence makes this (resolved and primary key) or (named in cancelGroupingFields); either
    // way the field must resolve and its view must be the base view.
    fun fieldIsCancelGrouping(fieldName: String): Boolean {
      val field = getField(fieldName)
      val cancelsGrouping =
        field != null &&
          field.primaryKey ||
          fieldName in explore.cancelGroupingFields
      return cancelsGrouping && field?.viewName == explore.baseView.name
    }

    // Only eligible if there are cancel grouping fields and no aggregates.
    val hasACancelGroupingField = fields.any(::fieldIsCancelGrouping)

    // Grouping is cancelled, putting every field in the ungrouped list, only when a base view
    // primary key or cancel_grouping field is selected, nothing aggregates (no selected or sorted
    // measures, no measure filter, no sql_always_having) and the dialect supports it. Example:
    // fields [orders.id, orders.status] with orders.id the base primary key give ungrouped
    // [orders.id, orders.status].
    if (
      hasACancelGroupingField &&
        allAggFields.isEmpty() &&
        !filterHasMeasure &&
        explore.htDialect.supportsCancelGrouping()
    ) {
      provisionallyUngroupedFields = fields
      allFields = provisionallyUngroupedFields.toSet()
      provisionallyGroupedFields = emptyList()
      provisionalAggregateFields = emptyList()
    } else {
      // Grouped fields leave out pivots, which allFields still contains.
      provisionallyUngroupedFields = emptyList()
      provisionalAggregateFields = allAggFields
      provisionallyGroupedFields = groupableFields.filterNot { fieldName -> fieldName in pivots }
      allFields =
        (provisionallyGroupedFields + provisionalAggregateFields + pivots).toSet()
    }
    // An empty query is reported, but construction continues with empty lists.
    if (
      provisionallyGroupedFields.isEmpty() &&
        provisionalAggregateFields.isEmpty() &&
        pivots.isEmpty() &&
        provisionallyUngroupedFields.isEmpty()
    ) {
      errorCollector.addIssueFromTemplate(
        LookmlErrorTemplate.MUST_QUERY_AT_LEAST_ONE_DIMENSION_OR_MEASURE
      )
    }

    /**
     * Subtotals need a measure, no filter on a measure, and a grouped field that is not the
     * rightmost one.
     */
    subtotals =
      if (params.subtotals.isNotEmpty()) {
        // Any filter on a measure blocks every subtotal, and the first such filter is named in the
        // error.
        val firstMeasureInSubscription =
          filters.keys.firstOrNull { field -> getField(field)?.isMeasure == true }
        if (firstMeasureInSubscription != null) {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.CANNOT_SUBTOTAL_WHEN_FILTERING_ON_MEASURE,
            templateArgs = listOf<String>(firstMeasureInSubscription),
          )
          emptyList()
        } else if (provisionalAggregateFields.isEmpty()) {
          // Subtotals need at least one aggregate.
          errorCollector.addIssueFromTemplate(LookmlErrorTemplate.SUBTOTAL_MUST_USE_MEASURE)
          emptyList()
        } else {
          params.subtotals.mapNotNull { it ->
            val subtotal = resolvedMaybeAliasedFieldName(it) ?: it
            // With grouped [a, b, c]: subtotals a and b are kept, c is rightmost and rejected, and
            // x is not grouped and rejected.
            val index = provisionallyGroupedFields.indexOf(subtotal)
            when (index) {
              -1 -> {
                errorCollector.addIssueFromTemplate(
                  LookmlErrorTemplate.CANNOT_SUBTOTAL_ON_UNGROUPED_FIELD,
                  templateArgs = listOf(subtotal),
                )
                null
              }
              provisionallyGroupedFields.lastIndex -> {
                errorCollector.addIssueFromTemplate(
                  LookmlErrorTemplate.CANNOT_SUBTOTAL_ON_RIGHTMOST_GROUPED_FIELD,
                  templateArgs = listOf(subtotal),
                )
                null
              }
              else -> {
                subtotal
              }
            }
          }
        }
      } else {
        emptyList()
      }

    // Sort on the fields of the largest subtotal set first, in subtotal order.
    subtotalFieldSets()
      ?.maxByOrNull { it.size }
      ?.apply {
        // Builds the sort key order from the largest subtotal set, which includes invisible
        // required fields. Each field contributes its resolved sort field, and itself as well when
        // that differs and the field is visible. When an invisible field is met, the visible field
        // that required it is emitted there first, unless that visible field sorts by this very
        // field, and it is not emitted again later.
        val reOrderedSet = mutableListOf<String>()
        val liftedVisibleRequiringFields = mutableSetOf<String>()

        forEach { field ->
          val requiresSelectedField = invisibleRequiredFieldsToRequiringField[field]
          if (
            requiresSelectedField != null &&
              requiresSelectedField !in liftedVisibleRequiringFields &&
              resolveSortField(requiresSelectedField) != field
          ) {
            reOrderedSet.add(requiresSelectedField)
            liftedVisibleRequiringFields.add(requiresSelectedField)
          }
          if (field !in liftedVisibleRequiringFields) {
            val sortField = resolveSortField(field)
            sortField?.apply { reOrderedSet.add(sortField) }
            if (
              sortField != field &&
                !invisibleRequiredFieldsToRequiringField.containsKey(field)
            ) {
              reOrderedSet.add(field)
            }
          }
        }
        // Snapshot used to detect whether reordering changed anything.
        val originalSorts = rawSorts.toList()

        val requiredSubtotalSortDirection =
          explore.htDialect.requiredSubtotalSortDirection()
        // Each key is moved to its index: an existing sort keeps its direction unless the dialect
        // requires one, otherwise a new sort uses the required direction, descending only for
        // "desc". Example with no required direction, rawSorts [x desc, b asc] and keys [a, b]: a
        // asc goes to 0 giving [a, x, b], then b is removed and reinserted at 1 giving [a asc, b
        // asc, x desc].
        reOrderedSet.distinct().forEachIndexed { index, field ->
          val currentSortIndex = rawSorts.indexOfFirst { it.field == field }
          val currentSort = if (currentSortIndex != -1) rawSorts.removeAt(currentSortIndex) else null
          val sort =
            currentSort?.takeIf { requiredSubtotalSortDirection == null }
              ?: QueryParams.Sort(
                field = field,
                isDesc = requiredSubtotalSortDirection == "desc",
              )
          if (index >= rawSorts.size) rawSorts.add(sort) else rawSorts.add(index, sort)
        }

        // List equality, so any change in order, direction or membership marks sorts as modified.
        if (originalSorts != rawSorts) {
          addedParams.sortsModified = true
        }
      }

    pivotSorts = mutableListOf()

    // Without requested sorts, default sorts are computed from the dimensions (or pivots).
    val queryAllPk =
      provisionallyUngroupedFields.isNotEmpty() &&
        !fieldIsCancelGrouping(provisionallyUngroupedFields.first())
    val dimensionsForSortDefaulting =
      if (queryAllPk) provisionallyUngroupedFields else provisionallyGroupedFields
    var defaultSort = emptyList<QueryParams.Sort>()
    // Defaults apply only when no DB sort survived, the query is not an NDT source and there is
    // something to sort by. A default whose first field is a pivot becomes the pivot sort and
    // leaves the row sorts empty.
    val sortsWithDefaults =
      if (
        rawSorts.isEmpty() &&
          !isNdtSourceQuery &&
          (dimensionsForSortDefaulting.isNotEmpty() || pivots.isNotEmpty())
      ) {
        defaultSort =
          computeDefaultSorts(dimensionsForSortDefaulting, provisionalAggregateFields, pivots)
        // Added sorts are reported only when there are no calculation sorts and a default names a
        // field the request did not sort on.
        if (
          tableCalcSorts.isEmpty() &&
            defaultSort.any { sort -> !params.sorts.any { sort.field == it.field } }
        ) {
          addedParams.sortsModified = true
        }
        if (defaultSort.firstOrNull()?.field in pivots) {
          pivotSorts.add(defaultSort.first())
          emptyList()
        } else defaultSort
      } else if (
        provisionallyGroupedFields.isEmpty() && provisionallyUngroupedFields.isEmpty() && pivots.isEmpty()
      ) {
        emptyList()
      } else {
        // Duplicates by field and pivot index keep their first occurrence.
        rawSorts.distinctBy { it.field to it.pivotIndex }
      }

    // Requested pivot sorts replace any default pivot sort; pivots without a sort get an ascending one.
    val simpleRowSortedPivots =
      params.sorts.filter { sort -> sort.field in pivots }
    // A requested pivot sort replaces the default one.
    if (simpleRowSortedPivots.isNotEmpty() && pivotSorts.isNotEmpty()) {
      pivotSorts.clear()
    }
    val sortedPivotFieldNames = (pivotSorts + simpleRowSortedPivots).map { it.field }.toSet()
    // Every other pivot gets an ascending sort, appended after the requested ones.
    val remainingPivotsAllSorted =
      pivots.mapNotNull { field ->
        if (field in sortedPivotFieldNames) null
        else QueryParams.Sort(field = field, isDesc = false)
      }
    pivotSorts.addAll(simpleRowSortedPivots)
    pivotSorts.addAll(remainingPivotsAllSorted)
    // Implied sorts on pivots that are not invisible requirements count as a modification.
    if (remainingPivotsAllSorted.any { !invisibleRequiredFieldsToRequiringField.containsKey(it.field) }) {
      addedParams.sortsModified = true
    }

    // supportsPivotInDB is told whether subtotals are present.
    pivotInSql =
      pivots.isNotEmpty() &&
        provisionallyGroupedFields.isNotEmpty() &&
        provisionalAggregateFields.isNotEmpty() &&
        explore.htDialect.supportsPivotInDB(subtotals.isNotEmpty())
    // When pivoting in SQL, sorts on requested pivots are left to the pivot; with any pivots,
    // measure sorts without a pivot index get index 0.
    val dbSorts =
      sortsWithDefaults
        .filterNot { pivotInSql && it.field in params.pivots }
        .map { sort ->
          val possibleSort = getField(sort.field)
          if (
            pivots.isNotEmpty() &&
              (possibleSort != null && possibleSort.isMeasure) &&
              (sort.pivotIndex == null)
          ) {
            QueryParams.Sort(
              field = sort.field,
              isDesc = sort.isDesc,
              pivotIndex = 0,
            )
          } else {
            sort
          }
        }
    // A first requested sort on __UNSORTED__ asks for no ordering.
    val unsortedSort = params.sorts.firstOrNull()?.field == "__UNSORTED__"

    // No sorts for unsorted queries without pivots or for large results; with pivots, unsorted is
    // reported and the computed sorts are kept.
    this.sorts =
      when {
        unsortedSort && pivots.isEmpty() -> emptyList()
        allowLargeResults -> emptyList()
        else -> {
          if (unsortedSort) {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.CANNOT_USE_UNSORTED_WITH_PIVOTS,
            )
          }
          dbSorts
        }
      }
    // With table calculation sorts, the default sorts are left out of the result sorts.
    resultSorts =
      if (tableCalcSorts.isNotEmpty()) this.sorts.filterNot(defaultSort::contains) else this.sorts
    // Aggregate table source queries get no access filters.
    accessFilterConditionsDeclared =
      makeAccessFilterConditions(
        effectiveAccessFilters(),
        internalParams,
        errorCollector,
      )
    // Only validated conditions, with null entries removed.
    accessFilterConditions = accessFilterConditionsDeclared.mapValues { it.value.filterNotNull() }

    /**
     * If a total should be generated, based on other parameters passed to the query, or fields
     * requested
     */
    total =
      params.total ||
        fields.any {
          // Looked up in explore.fieldMap, so dynamic fields never force a total.
          explore.fieldMap[it]?.forcesTotal() == true
        }

    // True only when a field forced the total rather than the request.
    addedParams.forcedTotal = !params.total && total

    rowTotal =
      when {
        // A requested row total wins; otherwise a selected field can force one.
        params.rowTotal != null -> params.rowTotal
        fields.any {
          explore.fieldMap[it]?.forcesRowTotal() == true
        } -> QueryParams.RowTotalKind.FORCED
        else -> null
      }
    this.addedParams = addedParams
  }

  /**
   * Pivots pulled in only as requirements are hidden, unless they were also requested under that
   * exact name.
   */
  val pivotVisibleFields: List<String> by lazy {
    pivots.filterNot { pivot ->
      invisibleRequiredFieldsToRequiringField.containsKey(pivot) &&
        !originalRequestedFields.contains(pivot)
    }
  }

  /**
   * Every reference the filter expression makes; fieldIsFiltered uses it so fields mentioned only
   * in the expression count as filtered.
   */
  private val filterExpressionUsedFields: Set<String> by lazy {
    filterExpression?.let { expression ->
      val refs = mutableSetOf<String>()
      LookmlUtils.parseLookerRefs(expression, { it }, { ref, _ -> refs.add(ref) })
      refs
    } ?: emptySet()
  }

  /**
   * Blank values are skipped, and a key getField cannot resolve throws at the !!. binLevel is the
   * filter value on the field's bin level field parsed as an integer: "3" gives 3, anything else
   * null.
   */
  val filterDefs: Map<String, HTDialect.FilterParseResult> by lazy {
    filters
      .mapNotNull { (fieldName, filterVal) ->
        if (filterVal.isBlank()) return@mapNotNull null
        val fieldForFilter = getField(fieldName)!!
        val binLevelField = fieldForFilter.binLevelField
        val binLevel = binLevelField?.let { filters[it]?.toIntOrNull() }
        val filterDef =
          explore.sqlGenerationHelper.generateFilter(
            fieldForFilter = fieldForFilter,
            filterVal = filterVal,
            queryTimezone = queryTimezone,
            errorCollector = errorCollector,
            binLevel = binLevel,
            overrideNowEpoch = internalParams.overrideNowEpochSeconds,
          )
        fieldName to filterDef
      }
      .toMap()
  }
  /**
   * Set view of fields for the membership checks in fieldIsSelected.
   */
  private val fieldSet: Set<String> by lazy { fields.toSet() }

    companion object {
        /**
         * Sentinel timezone value that calculateQueryTimezone replaces with the user's timezone.
         */
        const val USER_TIMEZONE = "user_timezone"

        /**
         * A liquid reference whose property is one of these does not make the referenced field
         * required.
         */
        private val COMPUTE_DEPENDENCY_PROPERTY_EXCLUSIONS = setOf(
        "_in_query",
        "_is_filtered",
        "_is_selected",
        "_parameter_value",
        "_label",
        "_sql",
        "_name",
        )
        /**
         * References whose identifier is one of these are ignored entirely.
         */
        private val COMPUTE_DEPENDENCY_COLLECTION_EXCLUSIONS = setOf(
        "_filters",
        )

        /**
         * For these properties the field is also remembered, so later plain references to it in
         * the same template stop requiring it; references before it still count.
         */
        private val COMPUTE_REQUIRED_FIELD_EXCLUSIONS = setOf("_in_query", "_is_selected", )

        // No-op liquid filters and tags
        private val additionalComputeLiquidDependencyFilters = listOf(
        "encode_uri",
        "sql_boolean",
        "sql_table_name",
        "escape_once_if_string",
        "markdownify",
        "url_escape",
        "url_param_escape",
        ).map { object : Filter(it) {} }

        /**
         * These tags render to an empty string.
         */
        private val additionalComputeLiquidDependencyTags = listOf(
        "condition",
        "parameter",
        ).map { object : Tag(it) {
                override fun render(context: TemplateContext?, vararg nodes: LNode?): Any = ""
            }
        }

        /**
         * Returns null when the explore has no conditionally_filter or it is cancelled. It is
         * cancelled when any expanded unless field is filtered in the query, or when any of its
         * own filtered fields is already filtered, by raw name or qualified with the base view.
         * Unknown unless fields are reported and count as unfiltered; any() stops at the first
         * match, so unknown fields after it go unreported.
         */
        @Suppress("MemberVisibilityCanBePrivate")
        fun parseAndValidateConditionalFilters(
            explore: LookmlExplore,
            errorCollector: LookmlErrorCollector,
            filtersInQuery: Map<String, String> = emptyMap()
        ): Map<String, String>? {
            return explore.conditionallyFilter?.let { conditionallyFilter ->
                val filtersCancelled = explore.expandFieldList(conditionallyFilter.unlessFields)
                    .any {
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
                    // Keys are qualified with the base view; entries whose field is unknown are
                    // reported and dropped.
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

        fun sortToResultSortField(sort: QueryParams.Sort): LookmlObjectTypes.SortField {
            val direction = if (sort.isDesc) LookmlObjectTypes.Direction.DESC else LookmlObjectTypes.Direction.ASC
            // A null pivot index becomes 0 in the result sort.
            return LookmlObjectTypes.SortField(sort.field, direction, sort.pivotIndex ?: 0)
        }

        /**
         * Only non-advanced values on string fields are escaped. Example: a_b becomes a^_b and -x
         * becomes ^-x, while a minus anywhere else is left alone.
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
                filterVal
            }
    }

    /**
     * Single-entry cache for timeZoneConvertingFields, keyed by equality of the map passed in.
     */
    private var timeBasedFieldsMemo: Pair<Map<String, ActiveField>, List<String>>? = null
    /**
     * Precedence: an internal override; else, if the model allows user timezones and the dialect
     * supports them, the requested timezone or the model default; else the explore's declared
     * timezone. A missing database timezone is reported and yields null. Any result equal to
     * user_timezone, an override included, becomes the user's timezone or the model default.
     */
    private fun calculateQueryTimezone(
        timezoneFromParams: String?,
        internalParams: QueryInternalParameters,
        addedParams: SimpleAddedParams
    ): String? {
        val topLevelTimezone = if (internalParams.overrideQueryTimezone != null) {
            internalParams.overrideQueryTimezone
        } else if (explore.model.settings.allowUserTimezones) {
            val htDialect = explore.htDialect
            if (htDialect.hasTimezoneSupport()) {
                if (explore.dbTimezone.isNullOrEmpty()) {
                    errorCollector.addIssueFromTemplate(LookmlErrorTemplate.USER_TZ_WITH_NO_DB_TIMEZONE, null, listOf(explore.model.settings.connection))
                    null
                } else if (timezoneFromParams.isNullOrEmpty()) {
                    // The default is recorded so callers can tell the timezone was filled in.
                    addedParams.timezoneVar = explore.model.settings.timezone
                    explore.model.settings.timezone
                } else timezoneFromParams
            } else {
                explore.declaredQueryTimezone
            }
        } else explore.declaredQueryTimezone

        val finalTimezone = if (topLevelTimezone == USER_TIMEZONE) {
            internalParams.userTimezone ?: explore.model.settings.timezone
        } else topLevelTimezone

        return finalTimezone
    }

    /**
     * Ungrouped fields stay ungrouped only when the base view is outer; otherwise groupedFields
     * returns them instead.
     */
    fun ungroupedFields(preprocessor: Preprocessor, visibleOnly: Boolean = false): List<String> {
        var fields = if (preprocessor.viewIsOuter(explore.baseView.name))
            provisionallyUngroupedFields
        else emptyList()

        if (visibleOnly) {
            fields = fields.filterNot {
                it in invisibleRequiredFieldsToRequiringField && it !in originalRequestedFields
            }
        }

        return fields
    }

    /**
     * Without a preprocessor the provisional grouped list is returned. visibleOnly hides invisible
     * requirements that were not requested themselves.
     */
    fun groupedFields(preprocessor: Preprocessor? = null, visibleOnly: Boolean = false): List<String> {
        var fields = if (preprocessor != null && !preprocessor.viewIsOuter(explore.baseView.name) && provisionallyGroupedFields.isEmpty())
            provisionallyUngroupedFields else provisionallyGroupedFields

        if (visibleOnly) {
            fields = fields.filterNot {
                it in invisibleRequiredFieldsToRequiringField && it !in originalRequestedFields
            }
        }

        return fields
    }

    /**
     * Keeps the provisional aggregates that can be computed, reporting why the others cannot;
     * activeFields must hold each of them, since getValue throws otherwise. Distinct-key types
     * need distinct percentile support where relevant, symmetric aggregates or COUNT_DISTINCT, a
     * view and a sql distinct key; other types fail when they depend on fields of non-outer views.
     * Turtle names are appended unchecked.
     */
    fun aggregateFields(preprocessor: Preprocessor, visibleOnly: Boolean = false): List<String> {
        val finalAggregateFields = buildList fin@{
            provisionalAggregateFields.forEach {
                val activeField = preprocessor.activeFields.getValue(it)
                val fileAndLineNum = (activeField.baseField as? FieldFromView)?.fileAndLineNum
                val cType = activeField.contingentType()
                // Hidden in visibleOnly mode: invisible requirements and sort-only measures,
                // unless originally requested.
                val field: String? = if (visibleOnly && (it in invisibleRequiredFieldsToRequiringField || it in invisibleAggSorts) && it !in originalRequestedFields) {
                    null
                } else if (LookmlFieldType.isRequiresDistinctKeyType(cType)) {
                    val viewName = activeField.baseField.viewName
                    if (cType in listOf(LookmlFieldType.PERCENTILE_DISTINCT, LookmlFieldType.MEDIAN_DISTINCT) && !explore.htDialect.supportsDistinctPercentile()) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_PERCENTILE_DISTINCT, (activeField.baseField as? FieldFromView)?.fileAndLineNum, listOf(explore.htDialect.dialectName()), activeField.baseField.name
                        )
                        null
                    } else if (!explore.supportsSymmetricAggregates && cType != LookmlFieldType.COUNT_DISTINCT || viewName == null) {
                        errorCollector.addIssueFromTemplate(LookmlErrorTemplate.FIELD_CANNOT_BE_CALCULATED_DUE_TO_FANOUT, fileAndLineNum, listOf(activeField.label))
                        null
                    } else if (activeField.sqlDistinctKey == null) {
                        errorCollector.addIssueFromTemplate(LookmlErrorTemplate.FIELD_CANNOT_BE_CALCULATED_DUE_TO_JOIN, fileAndLineNum, listOf(activeField.label, viewName))
                        null
                    } else it
                } else {
                    // Aggregates depending on fields from non-outer views cannot be calculated
                    val fannedOutDepsByView = activeField.nonOuterDependencies(preprocessor)
                    if (fannedOutDepsByView.isNotEmpty()) {
                        // The view of the first dependency that has one, or an empty string.
                        val firstView = fannedOutDepsByView.firstNotNullOfOrNull { it.baseField.viewName }.orEmpty()

                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.FIELD_CANNOT_BE_CALCULATED_DUE_TO_JOIN_DEPENDENCY,
                            fileAndLineNum,
                            listOf(activeField.label, fannedOutDepsByView.joinToString("','", transform = { field ->
                                "${field.baseField.viewName}.${field.baseField.name}"
                            }), firstView)
                        )
                        null
                    } else it
                }

                if (field != null) add(field)
            }
        }.let { it + turtles.keys }

        return finalAggregateFields
    }

    /**
     * When the base view is not outer the ungrouped fields become grouped, so defaults are
     * recomputed from them alone, with no aggregates or pivots, regardless of the sorts already
     * computed.
     */
    fun sortsWithDefaults(preprocessor: Preprocessor): List<QueryParams.Sort> {
        return if (provisionallyUngroupedFields.isNotEmpty() && !preprocessor.viewIsOuter(explore.baseView.name))
            computeDefaultSorts(provisionallyUngroupedFields, emptyList(), emptyList())
        else sorts
    }

 /**
  * Returns null without subtotals. Each subtotal becomes the visible grouping prefix up to and
  * including it; sets are ordered largest first, then each is mapped onto the full grouping by
  * counting every visible field plus the invisible fields it required. Example: grouped [b, a, c]
  * with b invisible and required by a, subtotal a gives visible [a], count 1 + 1 = 2, result [b,
  * a].
  */
 fun subtotalFieldSets(includeTotalsAndPivots: Boolean = false): List<List<String>>? {
    if (subtotals.isEmpty()) {
      return null
    }
    // The visible fields from which each subtotal set is truncated; invisible required
    // fields are excluded here.
    val allVisibleFieldsInGrouping = if (includeTotalsAndPivots) {
      pivotVisibleFields + groupedFields(visibleOnly = true)
    } else {
      groupedFields(visibleOnly = true)
    }

    // How many invisible fields each visible field required.
    val requiredByFieldCounts: Map<String, Int> =
      invisibleRequiredFieldsToRequiringField.values.groupBy { it }.mapValues { it.value.size }

    val subtotalSets: MutableList<List<String>> = subtotals.map { subtotal ->
      val indexOf = allVisibleFieldsInGrouping.indexOf(subtotal)
      // A subtotal absent from the visible list gives indexOf -1 and an empty prefix.
      allVisibleFieldsInGrouping.take(indexOf + 1)
    }.toMutableList()

    // With totals requested and dialect support, adds a set of the visible pivots and, when a row
    // total exists, an empty set.
    if (explore.htDialect.subtotalsCanIncludeTotals() && includeTotalsAndPivots) {
      if (total) {
        subtotalSets.add(pivotVisibleFields)
        if (rowTotal != null)
        {
          subtotalSets.add(emptyList())
        }
      }
    }
    subtotalSets.sortByDescending { it.size }

    // Transform them by including invisible fields that were required to get each of
    // the visible fields involved in a subtotal:
    val allFieldsInGrouping =
      if (includeTotalsAndPivots) (pivots + provisionallyGroupedFields) else provisionallyGroupedFields
    return subtotalSets.map { subtotalSet ->
      val totalIncludingInvisible = subtotalSet.fold(0) { accum, fieldName ->
        accum + requiredByFieldCounts.getOrDefault(fieldName, 0) + 1
      }
      allFieldsInGrouping.take(totalIncludingInvisible)
    }
  }

  /**
   * Unlike explore.resolvedMaybeAliasedFieldName, this function handles field names of dynamic
   * fields.
   */
  private fun resolvedMaybeAliasedFieldName(fieldName: String): String? {
    // The explore resolution is tried first; dynamic field names are consulted only when it
    // returns null.
    return explore.resolvedMaybeAliasedFieldName(fieldName, errorCollector)
      ?: getDynamicField(fieldName)?.name
  }

  /**
   * Calls [action] for every field, then for every filtered field not already visited whose
   * filter value is not blank.
   */
  fun forEachField(action: (String) -> Unit) {
    for (field in allFields) {
      action(field)
    }

    for ((fieldName, fVal) in filters) {
      // Skip fields already visited above.
      if (allFields.contains(fieldName)) {
        continue
      }
      // Only include fields with filter values.
      if (fVal.isBlank()) {
        continue
      }
      action(fieldName)
    }
  }

  /**
   * Splits requested sorts by whether they name a table calculation, keeping relative order. Each
   * DB sort that follows any calculation sort is reported, naming the first calculation sort.
   */
  private fun partitionCalcSorts(
    params: QueryParams,
    tableCalcNames: Collection<String>
  ): Pair<List<Sort>, List<Sort>> {
    val calcSorts = mutableListOf<Sort>()
    val mainSorts = mutableListOf<Sort>()
    for (it in params.sorts) {
      if (tableCalcNames.contains(it.field)) {
        calcSorts.add(it)
      } else {
        if (calcSorts.isNotEmpty()) {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.CALC_SORT_BEFORE_DB_SORT,
            templateArgs = listOf(calcSorts.first().field, it.field)
          )
        }
        mainSorts.add(it)
      }
    }
    return Pair(calcSorts, mainSorts)
  }

  fun getField(fieldName: String, allowExcluded: Boolean = false): Field? {
    return (dynamicFieldMap[fieldName] ?: explore.getField(fieldName, allowExcluded))
  }

  fun lookupField(fieldName: String, allowExcluded: Boolean = false): Field {
    return (dynamicFieldMap[fieldName] ?: explore.lookupField(fieldName, allowExcluded))
  }

  fun effectiveAccessFilters(): List<Explore.AccessFilter> {
    return if(isAggregateTableSourceQuery) {
      emptyList()
    } else {
      explore.accessFilters
    }
  }

  override fun getDynamicField(fieldName: String): Field? {
    return dynamicFieldMap[fieldName]
  }

  /**
   * Compiles a filter expression to SQL: a WHERE condition when forField is null, otherwise a
   * measure filter for forField. Errors are reported to the error collector.
   * @param returnUnparsed If parsing fails, return the unparsed expression instead of null.
   */
  fun filterExpressionSql(
    filterExpression: String?,
    lexpHandler: LexpHandler,
    returnUnparsed: Boolean = false,
    forField: Field? = null
  ): String? {
    // A null expression returns null with no error.
    if (filterExpression != null) {
      val compileType = when {
        // Filters directly on the query
        forField == null -> WHERE
        // Filters on dynamic measures
        forField.dynamic -> CUSTOM_MEASURE_FILTER
        // Filters on other measures
        else -> MEASURE_FILTER
      }

      // WHERE filters and dynamic measures see only accessible, non-internal fields; filters on
      // modelled measures see every explore field.
      val fieldMap =
        (if (forField == null || forField.dynamic) userAccessibleFieldMap else explore.fieldMap)

      val parseResult = lexpHandler.parseToSql(
        filterExpression,
        compileType,
        fieldMap,
        explore.baseView.name,
        explore,
        queryTimezone,
        explore.sqlGenerationHelper.filterGenerator(
          errorCollector
        )
      )
      val firstError = parseResult.errors?.firstOrNull()
      // Only a yesno result is accepted, for every compile type; anything else is reported and
      // yields null, even with returnUnparsed.
      if (firstError == null && parseResult.sql != null) {
        if (parseResult.lexpType != "yesno") {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.FILTER_ON_MEASURE_NOT_YESNO,
            explore.exploreFileAndLineNumber,
            fieldName = forField?.name,
            forceUserland = forField?.dynamic
          )
          return null
        }
        return parseResult.sql
      } else {
        // Field filters report every error against the field; a query filter whose first error
        // mentions matches_filter is fatal at runtime; any other query filter error gets one
        // generic error.
        when {
          forField != null -> {
            parseResult.errors?.forEach { err ->
              errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.ERROR_IN_FIELD_FILTER_EXPRESSION,
                (forField as? FieldFromView)?.fileAndLineNum,
                listOf(err),
                fieldName = forField.name,
                forceUserland = forField.dynamic
              )
            }
          }
          firstError?.contains("for \"matches_filter\"") == true ->
            errorCollector.fatalError(
              firstError,
              runtimeOnly = true
            )
          else -> errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.GENERIC_ERROR_IN_USER_FILTER_EXPRESSION_SQL,
            templateArgs = listOf(filterExpression)
          )
        }
        // Optionally hand back the unparsed expression.
        return if (returnUnparsed) filterExpression else null
      }
    }
    return null
  }

    /**
     * Tries in order: the first visible datetime field descending, the first tier field ascending,
     * the first non-turtle aggregate descending on pivot index 0 when visible grouped fields
     * exist, then the first visible field ascending. Visible pivots stand in when no grouped
     * fields are given. Example: grouped [users.state, orders.created_date] with created_date a
     * datetime sorts by its resolved sort field, descending.
     */
    private fun computeDefaultSorts(
        groupedFields: List<String>,
        aggregateFields: List<String>,
        pivotFields: List<String>,
    ): List<Sort> {
        val groupedVisibleFields =
            groupedFields.filterNot(invisibleRequiredFieldsToRequiringField::containsKey)
                .mapNotNull(::getField)
        val groupedVisiblePivotFields =
            pivotFields.filterNot(invisibleRequiredFieldsToRequiringField::containsKey)
                .mapNotNull(::getField)
        /**
         * If pivotting: grouped fields are just invisible dependencies in addition to pivots
         */
        val groupVisibleFieldDefs =
            if (groupedFields.isNotEmpty()) groupedVisibleFields else groupedVisiblePivotFields

        // First try: sort by first datetime field:
        groupVisibleFieldDefs.firstOrNull { it.type.baseType == LookmlFieldBaseType.DATETIME }
            ?.let {
                return listOf(
                    Sort(
                        resolveSortField(it.name) ?: it.name,
                        /* isDescending = */ true
                    )
                )
            }

        // Second try: sort by first tier field
        groupVisibleFieldDefs.firstOrNull { it.type == LookmlFieldType.TIER }?.let {
            return listOf(
                Sort(
                    resolveSortField(it.name) ?: it.name,
                    /* isDescending = */ false
                )
            )
        }

        // Third try: sort by first aggregate field if aggregating, do not sort on turtles.
        aggregateFields.filterNot(invisibleRequiredFieldsToRequiringField::containsKey)
            .firstOrNull { getField(it)!!.type != LookmlFieldType.TURTLE_LOOK }?.let {
                // Without visible grouped fields the aggregate rule is skipped and the first-field
                // rule applies; every aggregate examined must resolve because of the !! above.
                if (groupedVisibleFields.isNotEmpty()) {
                    return listOf(Sort(it, /* isDescending = */ true, 0))
                }
            }

        // 4th try: sort by the first dimension
        return groupVisibleFieldDefs.firstOrNull()?.let {
            listOf(
                Sort(
                    resolveSortField(it.name) ?: it.name,
                    /* isDescending = */ false
                )
            )
        } ?: emptyList()
    }

    /**
     * Pivots without grouped fields use columnLimit, with -1 meaning none. Otherwise there is no
     * limit when limit is -1, or when pivoting in SQL and forPivot is false; with subtotals the
     * dialect's augmentLimitForSubtotals decides from the subtotal sets.
     */
    fun resolvedLimit(forPivot: Boolean = false): Int? {
        return if (pivots.isNotEmpty() && provisionallyGroupedFields.isEmpty()) {
            /**
             * If we have pivots and no dimensions,
             * may limit by columns
             */
            if (columnLimit == -1) null else columnLimit
        } else if (limit.let { it == -1 || (pivotInSql && !forPivot) }) {
            null
        } else if (subtotals.isNotEmpty()) {
            val subtotalsToCheckLimit =
                subtotalFieldSets() ?: emptyList()

            explore.htDialect.augmentLimitForSubtotals(
                limit,
                subtotalsToCheckLimit,
                pivots.isNotEmpty()
            )
        } else {
            limit
        }
    }

    /**
     * Maps each selected explore field to the other fields its runtime liquid templates reference.
     */
    private fun computeLiquidFieldDependencies(selectFields: Collection<String>): Map<String, Set<String>> {
        return selectFields.mapNotNull { selectFieldName ->
            explore.fieldMap.get(selectFieldName)?.let { requestingField ->
                (requestingField)
                    .runtimeLiquidTemplates(internalParams, errorCollector).asSequence()
                    .flatMap {
                        computeLiquidDependenciesFromString(it, requestingField)
                    }
                    .toSet()
                    .let {
                        requestingField.name to it
                    }
            }
        }
            .toMap()
    }

    private fun computeLiquidDependenciesFromString(
        strToRender: String?,
        lookmlField: LookmlField
    ): Set<String> {

        val requiredFields = mutableSetOf<String>()
        val excludedLiquidReferencedFields = mutableSetOf<String>()

        /**
         * No need to parse for extra symbols if [Aragonite.LIQUID_REGEX] does not match
         */
        if (strToRender == null || !Aragonite.LIQUID_REGEX.containsMatchIn(strToRender)) {
            // Strings without liquid markup need no parsing.
            return requiredFields
        }
        val template = try {
            LiquidTemplate(
                strToRender,
                additionalComputeLiquidDependencyFilters,
                additionalComputeLiquidDependencyTags
            )
        } catch (e: LiquidParseException) {
            // A syntax error is reported against the field and yields no dependencies.
            errorCollector.error(
                "Liquid Syntax Error: (?)",
                lookmlField.fileAndLineNum,
                (e.message ?: strToRender).let(::listOf)
            )
            return emptySet()
        }

        // Returns null for properties in the exclusion list, remembering the field for _in_query
        // and _is_selected; otherwise returns the field unless it was remembered earlier.
        val checkForExcludedFields =
            { maybeQualifiedName: String, refIdentifier: String? ->
                if (refIdentifier != null && refIdentifier in COMPUTE_DEPENDENCY_PROPERTY_EXCLUSIONS) {
                    if (refIdentifier in COMPUTE_REQUIRED_FIELD_EXCLUSIONS) {
                        excludedLiquidReferencedFields.add(maybeQualifiedName)
                    }
                    null
                } else {
                    maybeQualifiedName.takeIf { it !in excludedLiquidReferencedFields }
                }
            }

        // Each reference is read two ways. First the identifier is taken as a view and the first
        // chain entry as a field; if that qualifies to a known field other than this one, the
        // second chain entry is the property. Otherwise the identifier is qualified with this
        // field's view and the first chain entry is the property.
        template.references.mapNotNull {
            if (it.identifier in COMPUTE_DEPENDENCY_COLLECTION_EXCLUSIONS) {
                null
            }
            else {
                val maybeFName =
                    LookmlExplore.qualifiedName(
                        it.identifier,
                        lookmlField.viewName
                    )
                val firstRef =
                    it.chain.firstOrNull() as? StaticReference
                val firstRefIdentifier = firstRef?.identifier as? String
                val secondRefIdentifier =
                    if (it.chain.size > 1) {
                        (it.chain[1] as? StaticReference)?.identifier as? String
                    } else null
                if (firstRefIdentifier != null) {
                    LookmlExplore.qualifiedName(
                        firstRefIdentifier,
                        it.identifier
                    ).let {
                        if (getField(it) != null && it != lookmlField.name) {
                            return@mapNotNull checkForExcludedFields(it, secondRefIdentifier)
                        }
                    }
                }
                if (getField(maybeFName) != null && maybeFName != lookmlField.name) {
                    checkForExcludedFields(maybeFName, firstRefIdentifier)
                } else null
            }
        }.toCollection(requiredFields)

        return requiredFields
    }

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
                // validateAccessFilter is expected to guarantee these values; if it does not, an
                // AssertionError is thrown rather than reported.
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
                val filter = explore.sqlGenerationHelper.generateFilter(
                    field,
                    filterExpressionValue,
                    queryTimezone,
                    errorCollector
                )
                // Results are grouped by field, so several access filters on one field yield
                // several conditions, all kept.
                accessFilter.field!! to
                        LookmlObjectTypes.ConditionDef(
                            sql = filter.sql,
                            htConditionHashDefs = filter.definitions,
                            filterString = filterExpressionValue
                        )
            } else {
                // A failed filter still claims its field, with a null condition.
                accessFilter.field!! to null
            }
        }
            .groupBy({ it.first }, { it.second })
    }

    /**
     * MAIN: any selected field. TOTAL: selected and not grouped. ROW_TOTAL: selected and not a
     * pivot. GRAND_TOTAL: selected aggregates only.
     */
    override fun fieldIsSelected(
        fieldName: String,
        totalsContext: QueryParams.TotalsContext
    ): Boolean {
        return when (totalsContext) {
            QueryParams.TotalsContext.MAIN -> fieldName in fieldSet
            QueryParams.TotalsContext.TOTAL ->
                (fieldName in fieldSet) &&
                        fieldName !in provisionallyGroupedFields
            QueryParams.TotalsContext.ROW_TOTAL ->
                (fieldName in fieldSet) &&
                        fieldName !in pivots
            QueryParams.TotalsContext.GRAND_TOTAL ->
                (fieldName in fieldSet) &&
                        fieldName in provisionalAggregateFields
        }
    }

    /**
     * A field counts as filtered with a non-blank filter value or any reference from the filter
     * expression.
     */
    override fun fieldIsFiltered(fieldName: String): Boolean {
        val filter = filters[fieldName]
        return (filter != null && filter.isNotBlank()) ||
                fieldName in filterExpressionUsedFields
    }

    /**
     * Access filter strings per field, with null for filters that failed validation.
     */
    fun accessFilterConditionMap(): Map<String, List<String?>> =
        accessFilterConditionsDeclared.mapValues { value ->
            value.value.map { it?.filterString }
        }


    /**
     * Date-based fields among those forEachField visits, kept when they convert timezones or are
     * filtered, so a filtered date field is listed even without timezone conversion. The result is
     * cached against an equal activeFieldMap.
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

    /**
     * Follows order_by links until a field has none: a ordered by b and b by c gives c. An unknown
     * field or target gives null. A cycle from a to b and back to a is reported with the visited
     * names and returns a.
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
     * Recursively adds a field and its hidden dependencies to fieldList, tagging each dependency
     * with the visible field that started the chain. Without force sort the order is order_by
     * field, liquid dependencies, required fields, then the field; with force sort the field comes
     * right after its order_by field. seen stops cycles and repeat visits within one chain.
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

        // fName must resolve; a null from getField throws at the !!.
        val fieldDef = getField(fName)!!
        val orderByField = fieldDef.orderByField
        if (orderByField != null) {
            // Only explore order_by fields that are not already visible are added; dynamic targets
            // are not followed.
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
                // Written after the recursion, so the tag is set even when the target had already
                // been seen.
                invisibleRequiredFieldsBuilding[orderByField] = requiredByVisibleField
            }
        }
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
     * Adds a field's required_fields, qualified with its view. Unknown fields, parameters,
     * filters, visible fields and its own order_by field are skipped; each remaining one is
     * recursed into and tagged, then appended again as a group, leaving duplicates for the
     * callers' distinct() calls.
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
            fieldList.addAll(requiredFields)
        }
        return fieldList
    }

    /**
     * Reports the parameters that init added or changed.
     */
    private inner class SimpleAddedParams : AddedParams {
        override val sorts: List<String>
            get() {
                // Reads pivotSorts then sorts at call time, so it reflects the state after init.
                // Each sort becomes "field", "field desc" or "field asc N": an ascending
                // orders.count on pivot 0 gives "orders.count asc 0". Sorts on invisible
                // requirements are left out, and unmodified sorts give an empty list.
                return if (sortsModified) {
                    (this@SmartQueryParams.pivotSorts + this@SmartQueryParams.sorts)
                        // Drop sorts on required fields that aren't directly in the query.
                        .filterNot { invisibleRequiredFieldsToRequiringField.containsKey(it.field) }
                        .map {
                            listOf(
                                it.field,
                                when {
                                    it.isDesc -> "desc"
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

        /**
         * Starts empty; no code in this class assigns it.
         */
        override var filters: Map<String, String> = emptyMap()

        /**
         * Set only when the model default timezone filled in for a missing user timezone.
         */
        var timezoneVar: String? = null

        override val timezone: String? get() = timezoneVar

        override val contingentDistinctAggregates: Collection<String>
            get() = emptyList()

        override var forcedTotal: Boolean = false

        /**
         * Set in init by subtotal reordering, added default sorts and implied pivot sorts.
         */
        var sortsModified: Boolean = false
    }
}
