/*
 * Turns a plain QueryParams request and an explore into resolved, access-checked query parameters,
 * working entirely inside one constructor. The init block follows a fixed order. It resolves
 * dynamic fields and table calculations, then filters and the fields they need, then selected
 * fields, pivots, sorts, the grouping mode, subtotals, sort reordering and default sorts, and
 * finally totals. Later steps read the vals set by earlier ones, so reordering steps changes
 * results. Problems are reported to the shared error collector rather than thrown. Adjustments
 * such as added sorts or a forced total are recorded on one AddedParams object, which is exposed
 * once the constructor ends.
 */
package com.valdavio.aragonite.prepare

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.model.LookmlField
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlUtils

/**
 * Every QueryParams member that is not overridden here is delegated to simpleQueryParams, so reads
 * of dynamicFields, limit and filterExpression in this class return the request's raw values.
 */
class SmartQueryParams(
  private val explore: LookmlExplore,
  simpleQueryParams: QueryParams,
  private val internalParams: QueryInternalParameters,
  private val errorCollector: LookmlErrorCollector,
  lexpHandler: LexpHandler,
) : QueryParams by simpleQueryParams {
  val turtles: Map<String, LookmlObjectTypes.DimensionalizedMeasure>
  private val isNdtSourceQuery: Boolean
  private val isAggregateTableSourceQuery: Boolean

  // Fields of the explore the user may access and that were not created internally.
  private val userAccessibleFieldMap: Map<String, LookmlField> by lazy {
    explore.fieldMap.filterNot { (_, field) ->
      !(explore.fieldIsAccessible(field.name, internalParams.userAttributeMap) &&
        field.internallyCreatedFor == null)
    }
  }

  override val queryTimezone: String?

  /**
   * A mapping of fields that were implicitly included in the fields because another field required
   * them, to the field that required them.
   */
  internal val invisibleRequiredFieldsToRequiringField: Map<String, String>
  private val invisibleAggSorts: Collection<String>
  override val fields: List<String>
  private val visibleSelectFields: Collection<String>
  private val originalRequestedFields: Set<String>
  val resultSorts: List<QueryParams.Sort>
  val tableCalcSorts: List<QueryParams.Sort>
  private val provisionallyGroupedFields: List<String>
  private val provisionallyUngroupedFields: List<String>
  val provisionalAggregateFields: List<String>
  override val subtotals: List<String>

  /**
   * Drops each pivot that was pulled in only because another field required it and that the
   * request did not name; for example, pivots [a, b] where b was added for a gives [a].
   */
  val pivotVisibleFields: List<String> by lazy {
    pivots.filterNot { pivot ->
      invisibleRequiredFieldsToRequiringField.containsKey(pivot) &&
        !originalRequestedFields.contains(pivot)
    }
  }

  /**
   * Holds every selected field for which getField resolves a definition.
   */
  val activeFilterOnlyFields: Set<String> by lazy {
    val firstLevelLexpFields = fields.filter { field -> getField(field) != null }
    firstLevelLexpFields.toSet()
  }

  /**
   * Collects every field reference parsed from the delegated filter expression, or an empty set
   * when there is no expression.
   */
  private val filterExpressionUsedFields: Set<String> by lazy {
    filterExpression?.let { expression ->
      val refs = mutableSetOf<String>()
      LookmlUtils.parseLookerRefs(expression, { it }, { ref, _ -> refs.add(ref) })
      refs
    } ?: emptySet()
  }

  override val pivots: List<String>
  override val pivotSorts: MutableList<QueryParams.Sort>

  private val allFields: Set<String>

  /**
   * Whether the pivot is done in SQL: there are pivots, grouped fields and aggregate fields, and the
   * dialect supports pivoting in the database.
   */
  val pivotInSql: Boolean
  override val allowLargeResults: Boolean
  val accessFilterConditions: Map<String, List<LookmlObjectTypes.ConditionDef>>

  val dynamicFieldMap: Map<String, Field>
  override val filters: Map<String, String>
  override val fillFields: List<String>
  /**
   * Builds one parsed filter per non-blank filter value, so blank values never reach SQL
   * generation.
   */
  val filterDefs: Map<String, HTDialect.FilterParseResult> by lazy {
    filters
      .mapNotNull { (fieldName, filterVal) ->
        if (filterVal.isBlank()) return@mapNotNull null
        // The non-null assertion requires every filter key to resolve through getField.
        val fieldForFilter = getField(fieldName)!!
        val binLevelField = fieldForFilter.binLevelField
        // The bin level comes from the filter on the field's binLevelField when that value parses
        // as an int; for example "10" gives 10, while "abc" or no such filter gives null.
        val binLevel = binLevelField?.let { filters[it]?.toIntOrNull() }
        val filterDef =
          explore.sqlGenerationHelper.generateFilter(
            field = fieldForFilter,
            filter = filterVal,
            queryTimezone = queryTimezone,
            errorCollector = errorCollector,
            binLevel = binLevel,
            overrideNowEpochSeconds = internalParams.overrideNowEpochSeconds,
            applyNullsFirst = true,
          )
        fieldName to filterDef
      }
      .toMap()
  }
  override val sorts: List<QueryParams.Sort>
  private val fieldSet: Set<String> by lazy { fields.toSet() }
  val tableCalcDefinitions: List<Map<String, Any>>
  override val total: Boolean
  override val rowTotal: QueryParams.RowTotalKind?
  override val addedParams: AddedParams

  init {
    // Keeps the request's raw names, before alias resolution and before required fields are added.
    originalRequestedFields = simpleQueryParams.fields.toSet()
    // A non-empty NDT chain marks an NDT source query, and it counts as an aggregate-table source
    // unless the backwards-compatibility flag is set.
    isNdtSourceQuery = internalParams.ndtRequiringChain.isNotEmpty()
    isAggregateTableSourceQuery =
      isNdtSourceQuery && !internalParams.backwardsCompatExploreSourceNdtBehavior

    // Fill fields are alias-resolved, and any name that does not resolve is dropped.
    fillFields = simpleQueryParams.fillFields.mapNotNull(::resolvedMaybeAliasedFieldName)

    // Maps each requested name that is an explore query with a non-null turtle, keyed by the
    // query's own name.
    turtles =
      simpleQueryParams.fields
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

    val addedParams = SimpleAddedParams()

    queryTimezone =
      calculateQueryTimezone(simpleQueryParams.queryTimezone, internalParams, addedParams)

    // Parse the dynamic fields JSON, keeping only the entries that are objects.
    val parsedDynamicFields =
      dynamicFields
        ?.let {
          // JsonMappingException extends JsonProcessingException, so it must be caught first:
          // valid JSON of the wrong shape (for example an object instead of an array) gets the
          // must-be-array error. Array entries that are not objects are silently dropped.
          try {
            jacksonObjectMapper()
              .readValue(dynamicFields, List::class.java)
              .mapNotNull { def -> def as? Map<String, Any> }
          } catch (jme: JsonMappingException) {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.DYNAMIC_FIELDS_JSON_MUST_BE_ARRAY,
            )
            null
          } catch (jpe: JsonProcessingException) {
            errorCollector.addIssueFromTemplate(
              template = LookmlErrorTemplate.INVALID_DYNAMIC_FIELDS_JSON,
              interpolations = listOf(dynamicFields),
            )
            null
          }
        } ?: emptyList()

    // An entry whose table_calculation is missing, not a string, or blank goes to the
    // dimension/measure side. Only a non-blank string makes it a table calculation.
    val (dynamicDimensionAndMeasureDefs, tableCalcDefs) =
      parsedDynamicFields.partition { (it["table_calculation"] as? String)?.isBlank() != false }
    tableCalcDefinitions =
      tableCalcDefs.filterNot { def ->
        val disabled = def["is_disabled"]
        // A table calculation is left out when is_disabled is present and is anything other than
        // false, such as true or "yes".
        disabled != null && disabled != false
      }
    // Names are taken from all table calculations, disabled ones included, so sorts on disabled
    // calculations are still split off below.
    val tableCalcNames = tableCalcDefs.mapNotNull { it["table_calculation"] as? String }.toSet()

    val (dynamicDimensionDefs, dynamicMeasureDefs) =
      dynamicDimensionAndMeasureDefs.partition { it["dimension"] != null }
    // Keys each definition by its dimension name, or else its measure name; entries without a
    // string name are dropped, and with duplicate names the last one wins.
    val dynamicFieldDefMap =
      dynamicDimensionAndMeasureDefs
        .mapNotNull { def -> ((def["dimension"] ?: def["measure"]) as? String)?.let { it to def } }
        .toMap()

    /**
     * This map contains all the dynamic fields that will be used in this query, keyed by their
     * unique 'name' in the scope of the query.
     */
    val dynamicFieldMapBuilding = mutableMapOf<String, Field>()
    // The preprocessor is built only when there is at least one dynamic definition, and it sees
    // user-accessible fields excluding filter-only fields.
    if (dynamicDimensionDefs.isNotEmpty() || dynamicMeasureDefs.isNotEmpty()) {
      val dynamicFieldPreprocessor =
        DynamicFieldPreprocessor(
          explore = explore,
          queryTimezone = queryTimezone,
          dynamicFieldDefs = dynamicFieldDefMap,
          dynamicFieldMap = dynamicFieldMapBuilding,
          errorCollector = errorCollector,
          internalParams = internalParams,
          lexpHandler = lexpHandler,
          userAccessibleFieldMap =
            userAccessibleFieldMap.filterNot { (_, field) -> field.isFilter },
        )

      // All dynamic dimensions are made before any dynamic measure.
      dynamicDimensionDefs.forEach { dimDef ->
        dynamicFieldPreprocessor.makeDynamicField(dimDef, emptySet())
      }
      dynamicMeasureDefs.forEach { measureDef ->
        dynamicFieldPreprocessor.makeDynamicField(measureDef, emptySet())
      }
    }
    // This is the same map instance that was handed to the preprocessor as its output.
    dynamicFieldMap = dynamicFieldMapBuilding

    /**
     * This loop filters out the fields that are determined inaccessible based on User_Attribute
     * values.
     */
    visibleSelectFields =
      explore
        .expandFieldList(simpleQueryParams.fields, null)
        .mapNotNullTo(LinkedHashSet()) { field ->
          val fieldName = resolvedMaybeAliasedFieldName(field) ?: return@mapNotNullTo null
          // Names that do not resolve, or whose field cannot be found, are silently dropped. The
          // LinkedHashSet keeps request order and removes duplicates.
          val resultField = getField(fieldName) ?: return@mapNotNullTo null
          // The access check is skipped for NDT source queries and for dynamic fields.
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
    val liquidRequiredFieldMap = computeLiquidFieldDependencies(visibleSelectFields)
    // True only when subtotals are requested and the dialect imposes a subtotal sort direction; it
    // is passed to the required-field helpers.
    val requiresSubtotalForceSort =
      simpleQueryParams.subtotals.isNotEmpty() &&
        explore.htDialect.requiredSubtotalSortDirection() != null
    val firstLevelFilterReqFields = mutableListOf<String>()

    val replacedFilters = mutableMapOf<String, String>()
    simpleQueryParams.filters.forEach { (fieldName, filterVal) ->
      val field = resolvedMaybeAliasedFieldName(fieldName)
      // An unresolvable filter name is reported and skipped. A resolvable but unknown or
      // inaccessible field is skipped without an error.
      if (field == null) {
        errorCollector.addIssueFromTemplate(
          template = LookmlErrorTemplate.INVALID_FILTER_FIELD,
          interpolations = listOf(fieldName),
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
        // A field that cannot be filtered is reported, but its filter is still kept below.
        if (!fieldObj.canFilter) {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.CANNOT_FILTER_ON_FIELD,
            interpolations = listOf<String>(fieldObj.name),
          )
        }
        // Filter-only fields and parameters add the fields they require to
        // firstLevelFilterReqFields, and those end up at the front of fields.
        if (fieldObj.isFilter || fieldObj.isParameter) {
          addRequiredFieldsToSelect(
            fieldObj.name,
            liquidRequiredFieldMap,
            requiresSubtotalForceSort,
            invisibleRequiredFieldsToRequiringField,
            firstLevelFilterReqFields,
          )
        }
        // Each user-attribute liquid match is replaced through userAttributeReplacement, which
        // also receives the filters resolved so far.
        replacedFilters[field] =
          Aragonite.USER_ATTRIBUTE_LIQUID_REGEX.replace(filterVal) { match ->
            userAttributeReplacement(
              fieldObj,
              liquidRequiredFieldMap,
              requiresSubtotalForceSort,
              invisibleRequiredFieldsToRequiringField,
              firstLevelFilterReqFields,
              replacedFilters,
              match,
            )
          }
      }
    }

    // An always_filter entry is added only when it validates and the field was neither requested
    // under that raw name nor already resolved; aggregate-table source queries skip it.
    if (explore.alwaysFilter != null && !isAggregateTableSourceQuery) {
      replacedFilters.putAll(
        explore.alwaysFilter
          .filterKeys { fieldName ->
            explore.validateAlwaysFilter(fieldName, errorCollector) &&
              !simpleQueryParams.filters.containsKey(fieldName) &&
              !replacedFilters.containsKey(fieldName)
          }
      )
    }

    // Conditional filters are parsed and validated even for aggregate-table source queries, so
    // their errors are still reported; only the merge is skipped.
    parseAndValidateConditionalFilters(
        explore = explore,
        errorCollector = errorCollector,
        filters = simpleQueryParams.filters,
      )
      ?.apply {
        if (!isAggregateTableSourceQuery) {
          // putAll overwrites any filter already stored under the same key.
          replacedFilters.putAll(this)
        }
      }
    filters = replacedFilters
    // Check filter values against the allowed values of their fields.
    filters.forEach { (fieldName, filterVal) ->
      val fieldWithFilter = getField(fieldName)
      // Errors point at the field's own file and line when it is a LookmlField, and at the explore
      // otherwise.
      val fileAndLineNum =
        if (fieldWithFilter is LookmlField) {
          fieldWithFilter.fileAndLineNum
        } else {
          explore.exploreFileAndLineNumber
        }
      fieldWithFilter?.allowedValues?.apply {
        if (none { it.value == filterVal }) {
          // For example, with allowed value "a" labelled "Alpha", the filter "Alpha" triggers the
          // label error, while "zzz" triggers the not-allowed error; carets are stripped before
          // comparing with labels only.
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
    // Snapshotted only after fields is built, because addFieldToSelect fills the mutable map.
    this.invisibleRequiredFieldsToRequiringField = invisibleRequiredFieldsToRequiringField.toMap()

    /**
     * NB: this block drops pivots that are not among the selected fields, and pivots on measures
     * are rejected with an error.
     */
    pivots =
      simpleQueryParams.pivots.flatMap { field ->
        val fieldName = resolvedMaybeAliasedFieldName(field) ?: return@flatMap emptyList()
        val fieldObj = getField(fieldName)
        if (fieldObj != null && fields.contains(fieldName)) {
          if (fieldObj.isMeasure) {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.CANNOT_PIVOT_MEASURE,
              interpolations = listOf<String>(fieldName),
            )
            emptyList()
          } else {
            // The pivot expands into itself, its order-by field, its liquid dependencies and its
            // required fields (qualified with its view name), with duplicates removed.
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
    // pivotableFields receives the measures; groupableFields receives everything else, including
    // names getField cannot resolve.
    val (pivotableFields, groupableFields) = fields.partition { field ->
      val fieldIsAgg =
        getField(field)?.let { it.isMeasure } == true
      fieldIsAgg
    }
    val (tableCalcSorts, sorts) = partitionCalcSorts(simpleQueryParams, tableCalcNames)
    this.tableCalcSorts = tableCalcSorts

    // Each sort is renamed to the canonical field name, and sorts on unknown fields are dropped.
    val rawSorts: MutableList<QueryParams.Sort> =
      sorts
        .mapNotNull { sort ->
          val field = getField(sort.field)
          val curSort =
            field?.let {
              if (it.name == sort.field) sort else sort.copy(field = it.name)
            }
          if (curSort == null || field == null) return@mapNotNull null

          // Sorts on requested pivots are dropped silently. Sorts on unselected non-measures are
          // dropped with an error, while measures may be sorted without being selected.
          if (
            field.name in simpleQueryParams.pivots ||
              (!field.isMeasure && curSort.field !in fields)
          ) {
            if (field.name !in simpleQueryParams.pivots) {
              errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.SORT_IGNORED_WHEN_COLUMN_NOT_SELECTED,
                interpolations = listOf(curSort.field),
              )
            }
            return@mapNotNull null
          }

          val orderByFieldOrNull = resolveSortField(curSort.field)

          if (orderByFieldOrNull != null) {
            if (
              orderByFieldOrNull == curSort.field &&
                simpleQueryParams.sorts.any { it.field == orderByFieldOrNull }
            ) {
              // A measure sort is dropped when every grouped field is pivoted, which also holds
              // when there are no grouped fields.
              if (field.isMeasure && pivots.containsAll(groupableFields)) null else curSort
            } else {
              // The sort moves onto the resolved sort field, keeping its direction and pivot
              // index.
              QueryParams.Sort(orderByFieldOrNull, curSort.isDesc, curSort.pivotIndex)
            }
          } else {
            if (field.isMeasure && pivots.containsAll(groupableFields)) null else curSort
          }
        }
        .toMutableList()

    // Only the first failing condition is reported, checked in this order; a limit other than -1
    // blocks large results.
    allowLargeResults =
      simpleQueryParams.allowLargeResults &&
        when {
          !explore.htDialect.supportsAllowLargeResults() -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_ALLOW_LARGE_RESULTS,
              interpolations = listOf(explore.htDialect.label),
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

          limit != -1 -> {
            errorCollector.addIssueFromTemplate(
              LookmlErrorTemplate.ALLOW_LARGE_RESULTS_NOT_ALLOWED_WITH_LIMIT,
            )
            false
          }

          else -> true
        }

    // A filtered measure or an explore-level sql_always_having means aggregates are filtered.
    val filterHasMeasure =
      filters.any { (fieldName) ->
        val field = getField(fieldName)
        val fieldIsAgg = field?.let { it.isMeasure } == true
        fieldIsAgg
      } || explore.sqlAlwaysHaving != null

    // Measures that are sorted but not selected still have to be aggregated so that the database
    // can order by them.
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
    // A field cancels grouping when it is a primary key or is listed in cancelGroupingFields, and
    // only when it belongs to the base view.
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

    // Grouping is cancelled only if no field is aggregated or sorted as an aggregate, no measure
    // is filtered, and the dialect supports it.
    if (
      hasACancelGroupingField &&
        allAggFields.isEmpty() &&
        !filterHasMeasure &&
        explore.htDialect.supportsCancelGrouping()
    ) {
      // Every selected field goes out ungrouped, and no grouped, aggregate or pivot handling
      // applies.
      provisionallyUngroupedFields = fields
      allFields = provisionallyUngroupedFields.toSet()
      provisionallyGroupedFields = emptyList()
      provisionalAggregateFields = emptyList()
    } else {
      provisionallyUngroupedFields = emptyList()
      provisionalAggregateFields = allAggFields
      // Pivoted dimensions are excluded from the grouped list because they are tracked separately
      // in pivots.
      provisionallyGroupedFields = groupableFields.filterNot { fieldName -> fieldName in pivots }
      allFields =
        (provisionallyGroupedFields + provisionalAggregateFields + pivots).toSet()
    }
    // Reached when nothing usable was selected, for example when every requested field was dropped
    // as inaccessible.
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
      if (simpleQueryParams.subtotals.isNotEmpty()) {
        // Filtering on any measure disables all subtotals.
        val firstMeasureInSubscription =
          filters.keys.firstOrNull { field -> getField(field)?.isMeasure == true }
        if (firstMeasureInSubscription != null) {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.CANNOT_SUBTOTAL_WHEN_FILTERING_ON_MEASURE,
            interpolations = listOf<String>(firstMeasureInSubscription),
          )
          emptyList()
        } else if (provisionalAggregateFields.isEmpty()) {
          errorCollector.addIssueFromTemplate(LookmlErrorTemplate.SUBTOTAL_MUST_USE_MEASURE)
          emptyList()
        } else {
          simpleQueryParams.subtotals.mapNotNull { it ->
            val subtotal = resolvedMaybeAliasedFieldName(it) ?: it
            val index = provisionallyGroupedFields.indexOf(subtotal)
            // With grouped fields [a, b, c], subtotal a is kept, c is rejected as rightmost, and d
            // is rejected as ungrouped.
            when (index) {
              -1 -> {
                errorCollector.addIssueFromTemplate(
                  LookmlErrorTemplate.CANNOT_SUBTOTAL_ON_UNGROUPED_FIELD,
                  interpolations = listOf(subtotal),
                )
                null
              }
              provisionallyGroupedFields.lastIndex -> {
                errorCollector.addIssueFromTemplate(
                  LookmlErrorTemplate.CANNOT_SUBTOTAL_ON_RIGHTMOST_GROUPED_FIELD,
                  interpolations = listOf(subtotal),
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
        // Builds the sort order for the largest subtotal set, ordered as the set is.
        val reOrderedSet = mutableListOf<String>()
        val liftedVisibleRequiringFields = mutableSetOf<String>()

        forEach { field ->
          val requiresSelectedField = invisibleRequiredFieldsToRequiringField[field]
          // When a field was added only because a visible field requires it, the requiring field
          // is placed first, once, unless the requiring field sorts by this field.
          if (
            requiresSelectedField != null &&
              requiresSelectedField !in liftedVisibleRequiringFields &&
              resolveSortField(requiresSelectedField) != field
          ) {
            reOrderedSet.add(requiresSelectedField)
            liftedVisibleRequiringFields.add(requiresSelectedField)
          }
          // A field is sorted by its resolved sort field, and it is also listed itself when that
          // differs and it is not an invisible helper.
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
        val originalSorts = rawSorts.toList()

        val requiredSubtotalSortDirection =
          explore.htDialect.requiredSubtotalSortDirection()
        // Each reordered field is moved to its position, so with sorts [m desc] and order [a, b]
        // the result is [a asc, b asc, m desc].
        reOrderedSet.distinct().forEachIndexed { index, field ->
          val currentSortIndex = rawSorts.indexOfFirst { it.field == field }
          val currentSort = if (currentSortIndex != -1) rawSorts.removeAt(currentSortIndex) else null
          // An existing sort is reused only when the dialect imposes no direction; otherwise the
          // sort takes the required direction, descending only for "desc".
          val sort =
            currentSort?.takeIf { requiredSubtotalSortDirection == null }
              ?: QueryParams.Sort(
                field = field,
                isDesc = requiredSubtotalSortDirection == "desc",
              )
          // Appending when the index is past the end keeps add(index) from throwing.
          if (index >= rawSorts.size) rawSorts.add(sort) else rawSorts.add(index, sort)
        }

        // Any change from the pre-reorder sorts is recorded as a sort modification.
        if (originalSorts != rawSorts) {
          addedParams.sortsModified = true
        }
      }

    pivotSorts = mutableListOf()

    // Without requested sorts, default sorts are computed from the dimensions (or pivots).
    val queryAllPk =
      provisionallyUngroupedFields.isNotEmpty() &&
        !fieldIsCancelGrouping(provisionallyUngroupedFields.first())
    // Defaults come from the ungrouped fields only when the first of them is not a
    // grouping-cancelling field; otherwise they come from the grouped fields.
    val dimensionsForSortDefaulting =
      if (queryAllPk) provisionallyUngroupedFields else provisionallyGroupedFields
    var defaultSort = emptyList<QueryParams.Sort>()
    // Defaults apply only when no row sorts survive, the query is not an NDT source, and there is
    // something to sort by.
    val sortsWithDefaults =
      if (
        rawSorts.isEmpty() &&
          !isNdtSourceQuery &&
          (dimensionsForSortDefaulting.isNotEmpty() || pivots.isNotEmpty())
      ) {
        defaultSort =
          computeDefaultSorts(dimensionsForSortDefaulting, provisionalAggregateFields, pivots)
        if (
          tableCalcSorts.isEmpty() &&
            defaultSort.any { sort -> !simpleQueryParams.sorts.any { sort.field == it.field } }
        ) {
          addedParams.sortsModified = true
        }
        // A default sort led by a pivot becomes a pivot sort, leaving no row sorts.
        if (defaultSort.firstOrNull()?.field in pivots) {
          pivotSorts.add(defaultSort.first())
          emptyList()
        } else defaultSort
      } else if (
        provisionallyGroupedFields.isEmpty() && provisionallyUngroupedFields.isEmpty() && pivots.isEmpty()
      ) {
        emptyList()
      } else {
        // Duplicates by field and pivot index are removed, keeping the first occurrence.
        rawSorts.distinctBy { it.field to it.pivotIndex }
      }

    // Requested pivot sorts replace any default pivot sort; pivots without a sort get an ascending one.
    val simpleRowSortedPivots =
      simpleQueryParams.sorts.filter { sort -> sort.field in pivots }
    // Any requested pivot sort replaces the default pivot sort entirely.
    if (simpleRowSortedPivots.isNotEmpty() && pivotSorts.isNotEmpty()) {
      pivotSorts.clear()
    }
    // Each pivot not yet sorted gets an ascending sort after the requested ones.
    val sortedPivotFieldNames = (pivotSorts + simpleRowSortedPivots).map { it.field }.toSet()
    val remainingPivotsAllSorted =
      pivots.mapNotNull { field ->
        if (field in sortedPivotFieldNames) null
        else QueryParams.Sort(field = field, isDesc = false)
      }
    pivotSorts.addAll(simpleRowSortedPivots)
    pivotSorts.addAll(remainingPivotsAllSorted)
    // Default pivot sorts count as a modification unless they sort only invisible helper fields.
    if (remainingPivotsAllSorted.any { !invisibleRequiredFieldsToRequiringField.containsKey(it.field) }) {
      addedParams.sortsModified = true
    }

    pivotInSql =
      pivots.isNotEmpty() &&
        provisionallyGroupedFields.isNotEmpty() &&
        provisionalAggregateFields.isNotEmpty() &&
        explore.htDialect.supportsPivotInDB(subtotals.isNotEmpty())
    // When pivoting happens in SQL, sorts on requested pivots are removed from the database sorts.
    val dbSorts =
      sortsWithDefaults
        .filterNot { pivotInSql && it.field in simpleQueryParams.pivots }
        .map { sort ->
          val possibleSort = getField(sort.field)
          // With pivots present, a measure sort without a pivot index is pinned to column 0, so m
          // desc becomes m desc at pivot index 0.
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
    val unsortedSort = simpleQueryParams.sorts.firstOrNull()?.field == "__UNSORTED__"

    // Unsorted without pivots, or large results, produce no sorts. Unsorted with pivots is
    // reported as an error and the database sorts are kept.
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
    // Access filters are turned into conditions after all selection logic, using the same internal
    // parameters and error collector.
    accessFilterConditions =
      makeAccessFilterConditions(
        effectiveAccessFilters(),
        internalParams,
        errorCollector,
      )

    /**
     * If a total should be generated, based on other parameters passed to the query, or fields
     * requested
     */
    total =
      simpleQueryParams.total ||
        fields.any {
          explore.fieldMap[it]?.forcesTotal() == true
        }

    // Records that the total was switched on only because a selected field forces it.
    addedParams.forcedTotal = !simpleQueryParams.total && total

    // A requested row total kind always wins; otherwise a selected field that forces row totals
    // gives FORCED.
    rowTotal =
      when {
        simpleQueryParams.rowTotal != null -> simpleQueryParams.rowTotal
        fields.any {
          explore.fieldMap[it]?.forcesRowTotal() == true
        } -> QueryParams.RowTotalKind.FORCED
        else -> null
      }
    // The local object was mutated throughout init, by the timezone step and the sort steps, and
    // is only exposed here.
    this.addedParams = addedParams
  }
}
