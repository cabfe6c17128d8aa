/*
 * Converts a LookML explore's query settings into an algebra Request for the SQL writer.
 * toWriterRequest merges the rendered always-where clauses, splits filters and access filters into
 * filter-only fields and real conditions, and maps active joins, sorts and contingent aggregates
 * onto Request fields. SmartQueryParams supplies most field lists, while fieldMap decides which
 * access filters apply and which filter-only fields have SQL. The alias map is taken from a Lazy,
 * so it is built on first read.
 */
package com.valdavio.aragonite.model

import com.valdavio.algebra.Request
import com.valdavio.algebra.Request.ContingentAggregateInfo
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.ExploreProperties
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams.TotalsContext
import com.valdavio.aragonite.prepare.ActiveJoin
import com.valdavio.aragonite.prepare.Preprocessor
import com.valdavio.aragonite.prepare.Preprocessor.DerivedTableWithLiquid
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.HeirarchicalTimeFrame
import com.valdavio.lookml_common.LookmlObjectTypes.Join
import com.valdavio.lookml_common.LookmlObjectTypes.JoinType

/**
 * Holds the explore's base view and its fields keyed by name; fieldMap.getValue throws for a name
 * that is not a key.
 */
class LookmlExplore(
  override val baseView: LookmlView,
  private val fieldMap: Map<String, LookmlField>,
  aliasMapDelegate: Lazy<Map<String, String>>,
) : Explore, ExploreProperties {

  /**
   * Builds a Request from inputs already rendered for the given TotalsContext; the method itself
   * mostly partitions, filters and renames them.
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
    // Joins whose on flag is false give null and are dropped, and the rest are ANDed: always-where
    // "a = 1" plus one join clause "b = 2" gives "a = 1 AND b = 2". An empty result is sent as
    // null through takeIf.
    val fullAlwaysWhere = (listOf(renderedSqlAlwaysWhere) +
      activeJoins.map { if (it.on) it.renderedSqlWhere(context) else null }
    ).filterNotNull().joinToString(" AND ")

    // split out filter.field
    val (filterFields, conditionFields) = params.filterDefs.toList()
      .partition { (fName, _) ->
        params.getField(fName)?.isFilter == true
      }
    // Access filters naming fields that this explore's fieldMap does not contain are discarded
    // before the split below.
    val accessFilterConditions = params.accessFilterConditions
      .filter { (idName, _) -> fieldMap.containsKey(idName) }
    // split out filter.field from access_filter. fieldMap.getValue is safe here because
    // only names that are in fieldMap are left.
    val (accessFilterFields, nonFilterAccessFilterConditions) =
      accessFilterConditions.toList().partition { (fName, _) ->
        fieldMap.getValue(fName).isFilter
      }
    val filterOnlysToInclude = (filterFields.map { it.first } + accessFilterFields.map { it.first })
      // filter out ones that are missing sql
      .filter { fieldName -> fieldMap.getValue(fieldName).declaredSql.isNotBlank() }

    // Access filters on filter-only fields go into filterOnlyFields, and only the remaining ones
    // become accessFilterMap. fieldMetadata is always sent empty.
    return Request(
      sqlTableName = baseViewSqlTableName,
      tableTitle = baseView.name,
      rowLimit = params.resolvedLimit(),
      alwaysWhere = fullAlwaysWhere.takeIf(String::isNotBlank),
      whereHaving = filterExpressionSql,
      alwaysHaving = renderedSqlAlwaysHaving,
      isNdtSourceQuery = params.isNdtSourceQuery,
      ungroupedFields = params.ungroupedFields(preprocessor),
      groupedFields = params.groupedFields(preprocessor),
      aggregateFields = params.aggregateFields(preprocessor),
      conditionFields = conditionFields.associate { (fieldName, rawDef) ->
        val timeFrame = params.lookupField(fieldName).type.compatibleBaseDateType
          ?.let { HeirarchicalTimeFrame.valueOf(it.name) }
          ?: HeirarchicalTimeFrame.NONE
        // A field whose type has a compatible base date type gets the HeirarchicalTimeFrame with
        // the same enum name, and any other field gets NONE. Parameter fields are removed by
        // filterKeys after the map is built.
        return@associate fieldName to ConditionDef(
          sql = rawDef.sql,
          definition = rawDef.definitions,
          timeFrame = timeFrame,
          liquidValue = params.filters[fieldName],
        )
      }.filterKeys { params.lookupField(it).isParameter.not() },
      filterOnlyFields = filterOnlysToInclude,
      sortFields = if (params.pivotInSql) listOf()
      else if (params.pivots.isNotEmpty() && params.groupedFields(preprocessor).isEmpty()) {
        // Sorting has three cases: no sorts when pivoting in SQL, only pivot sorts when pivots
        // exist but no fields are grouped, and otherwise the preprocessor's sorts with defaults.
        params.pivotSorts.map(SmartQueryParams::sortToResultSortField)
      } else {
        params.sortsWithDefaults(preprocessor).map(SmartQueryParams::sortToResultSortField)
      },
      pivots = params.pivots,
      pivotSortFields = params.pivotSorts.map(SmartQueryParams::sortToResultSortField),
      joins = activeJoins.mapNotNull { activeJoin ->
        return@mapNotNull if (activeJoin.fieldOnlyJoin) {
          // Field-only joins add no Join entry, though an active one's where clause still counts
          // in fullAlwaysWhere.
          null
        } else {
          val derivedTable: DerivedTableWithLiquid? = derivedTableMap[activeJoin.basedOnViewName]
          // A derived table registered under the join's base view name supplies the table name;
          // otherwise the join's own rendered name is used.
          val sqlTableName = derivedTable?.sqlTableName(context) ?: activeJoin.sqlTableNameRendered(context)
          Join(
            sqlTableName = sqlTableName,
            joinType = activeJoin.join.joinType.let { JoinType.valueOf(it.name) },
            name = activeJoin.join.name,
            sqlOn = activeJoin.renderedSqlOn(context),
            on = activeJoin.on,
            sqlFull = activeJoin.renderedSqlFullSql(context),
            requiredJoinNames = activeJoin.requiredJoins.map { it.name }
          )
        }
      },
      fieldMetadata = mapOf(),
      aggregatesWithContingentTypes = aggregatesWithContingentTypes.values.map { (activeField, _, originalSql, fType) ->
        activeField.baseField.name to ContingentAggregateInfo(
          aggregateType = AggregateType.valueOf(fType.name),
          originalRawSql = originalSql
        )
      }.toMap(),
      backwardsCompatExploreSourceNdtBehavior = internalParams.backwardsCompatExploreSourceNdtBehavior,
      accessFilterMap = nonFilterAccessFilterConditions.toMap(),
      subtotalFieldSets = params.subtotalFieldSets(true),
    )
  }

  /**
   * Reads through the Lazy passed to the constructor, so the map is built once on first access and
   * then reused.
   */
  val aliasMap: Map<String, String> by aliasMapDelegate
}
