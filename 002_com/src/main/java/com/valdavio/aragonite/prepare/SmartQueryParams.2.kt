package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.AddedParams
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LexpHandler
import com.valdavio.aragonite.interfaces.LexpHandler.LexpCompileType.CUSTOM_MEASURE_FILTER
import com.valdavio.aragonite.interfaces.LexpHandler.LexpCompileType.MEASURE_FILTER
import com.valdavio.aragonite.interfaces.LexpHandler.LexpCompileType.WHERE
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.aragonite.interfaces.QueryParams.RowTotalKind
import com.valdavio.aragonite.interfaces.QueryParams.Sort
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.DimensionalizedMeasure

class SmartQueryParams(
  private val allFields: Set<String>,
  private val provisionallyGroupedFields: List<String>,
  /** When set, no access filters are applied. */
  private val isAggregateTableSourceQuery: Boolean,
  override val queryTimezone: String?,
  /** A map from all invisible fields required for all fields, to the requiring field name */
  internal val invisibleRequiredFieldsToRequiringField: Map<String, String>,
  override val fields: List<String>,
  override val pivots: List<String>,
  override val subtotals: List<String>,
  override val sorts: List<Sort>,
  override val filters: Map<String, String>,
  override val fillFields: List<String>,
  val turtles: Map<String, DimensionalizedMeasure> = mapOf(),
  override val pivotSorts: List<Sort>,
  override val allowLargeResults: Boolean,
  /** Whether pivoting is done in SQL. */
  val pivotInSql: Boolean,
  /** Map of user attribute to its access filter conditions. */
  val accessFilterConditions: Map<String, List<ConditionDef>>,
  /** Dynamic (formula) fields by name. */
  val dynamicFieldMap: Map<String, Field> = mapOf(),
  override val total: Boolean,
  override val rowTotal: RowTotalKind?,
  val addedParams: AddedParams,
  val tableCalcDefinitions: List<Map<String, Any>>,
  internal val explore: LookmlExplore,
  internal val errorCollector: LookmlErrorCollector,
) : QueryParams {

 fun subtotalFieldSets(includeTotalsAndPivots: Boolean = false): List<List<String>>? {
    // No subtotals gives null rather than an empty list.
    if (subtotals.isEmpty()) {
      return null
    }
    // The visible fields from which each subtotal set is truncated; invisible required
    // fields are excluded here.
    val allVisibleFieldsInGrouping = if (includeTotalsAndPivots) {
      pivotVisibleFields + groupedFields(skipInvisibleFields = true)
    } else {
      groupedFields(skipInvisibleFields = true)
    }

    // Counts how many invisible fields each requiring field pulled in; fields that required none
    // are absent and count as 0.
    val requiredByFieldCounts: Map<String, Int> =
      invisibleRequiredFieldsToRequiringField.values.groupBy { it }.mapValues { it.value.size }

    val subtotalSets: MutableList<List<String>> = subtotals.map { subtotal ->
      val indexOf = allVisibleFieldsInGrouping.indexOf(subtotal)
      // A subtotal missing from the visible grouping gives indexOf -1, so take(0) yields an empty
      // set.
      allVisibleFieldsInGrouping.take(indexOf + 1)
    }.toMutableList()

    if (explore.htDialect.subtotalsCanIncludeTotals() && includeTotalsAndPivots) {
      if (total) {
        // Totals across all non-pivot fields, grouped only by the visible pivot fields.
        subtotalSets.add(pivotVisibleFields)
        if (rowTotal != null)
        {
          // The empty set is the grand total. It is added only when a row total is requested along
          // with the total.
          subtotalSets.add(emptyList())
        }
      }
    }
    // The most detailed groupings come first. The sort is stable, so sets of equal size keep their
    // order.
    subtotalSets.sortByDescending { it.size }

    // Transform them by including invisible fields that were required to get each of
    // the visible fields involved in a subtotal:
    val allFieldsInGrouping =
      if (includeTotalsAndPivots) (pivots + provisionallyGroupedFields) else provisionallyGroupedFields
    // Each set is widened to a prefix of allFieldsInGrouping that also covers the invisible fields
    // its visible fields required. For example, with visible set [a, b], where a required two
    // invisible fields and b none, the count is (2+1)+(0+1)=4, so the first four grouping fields
    // are taken.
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
    // Explore fields are tried first, and dynamic fields only when the explore has no match.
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

  private fun partitionCalcSorts(
    simpleQueryParams: QueryParams,
    tableCalcNames: Collection<String>
  ): Pair<List<Sort>, List<Sort>> {
    val calcSorts = mutableListOf<Sort>()
    val mainSorts = mutableListOf<Sort>()
    for (it in simpleQueryParams.sorts) {
      if (tableCalcNames.contains(it.field)) {
        calcSorts.add(it)
      } else {
        // A database sort after any calc sort is still kept in mainSorts. An issue is reported
        // naming the first calc sort.
        if (calcSorts.isNotEmpty()) {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.CALC_SORT_BEFORE_DB_SORT,
            args = listOf(calcSorts.first().field, it.field)
          )
        }
        mainSorts.add(it)
      }
    }
    return Pair(calcSorts, mainSorts)
  }

  fun getField(fieldName: String, allowExcluded: Boolean = false): Field? {
    // A dynamic field shadows any explore field with the same name.
    return (dynamicFieldMap[fieldName] ?: explore.getField(fieldName, allowExcluded))
  }

  fun lookupField(fieldName: String, allowExcluded: Boolean = false): Field {
    return (dynamicFieldMap[fieldName] ?: explore.lookupField(fieldName, allowExcluded))
  }

  fun effectiveAccessFilters(): List<Explore.AccessFilter> {
    // Aggregate table source queries apply no access filters.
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
    if (filterExpression != null) {
      val compileType = when {
        // Filters directly on the query
        forField == null -> WHERE
        // Filters on dynamic measures
        forField.dynamic -> CUSTOM_MEASURE_FILTER
        // Filters on other measures
        else -> MEASURE_FILTER
      }

      // WHERE filters and dynamic measures resolve against the user-accessible fields. Other
      // measure filters use the explore's full field map.
      val fieldMap =
        (if (forField == null || forField.dynamic) getUserAccessibleFieldMap() else explore.fieldMap)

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
      if (firstError == null && parseResult.sql != null) {
        // A successful parse must yield a yesno expression. Otherwise null is returned, even when
        // returnUnparsed is set.
        if (parseResult.lexpType != "yesno") {
          errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.FILTER_ON_MEASURE_NOT_YESNO,
            explore.exploreFileAndLineNumber,
            fieldName = forField?.name,
            customizedMessage = forField?.dynamic
          )
          return null
        }
        return parseResult.sql
      } else {
        when {
          // For field filters every parse error is reported. Otherwise only the first error
          // decides the handling.
          forField != null -> {
            parseResult.errors?.forEach { err ->
              errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.ERROR_IN_FIELD_FILTER_EXPRESSION,
                (forField as? FieldFromView)?.fileAndLineNum,
                listOf(err),
                fieldName = forField.name,
                customizedMessage = forField.dynamic
              )
            }
          }
          // A matches_filter error on a query-level filter is raised as fatal instead of being
          // collected.
          firstError?.contains("for \"matches_filter\"") == true ->
            errorCollector.fatalError(
              firstError,
              fatalWhenNoSafeMode = true
            )
          else -> errorCollector.addIssueFromTemplate(
            LookmlErrorTemplate.GENERIC_ERROR_IN_USER_FILTER_EXPRESSION_SQL,
            args = listOf(filterExpression)
          )
        }
        // Optionally hand back the unparsed expression.
        return if (returnUnparsed) filterExpression else null
      }
    }
    return null
  }
}
