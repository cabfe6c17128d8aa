/*
 * Builds the Calcite aggregation stage for a request. It groups by the requested fields and any
 * subtotal grouping sets, aggregates the measures, applies measure filters after the aggregate,
 * and ends with a projection that aliases each output column. BaseAggregator.doGroupAggregate runs
 * these steps in order on one RelBuilder stack. The shared FieldMap's field list is reset after
 * every aggregate or project so that names keep resolving to the right column positions.
 * BasicAggregator stops after one aggregate. GroupingSetsReAggregator first adds each
 * dimensionalized measure's dimension to the grouping sets, then aggregates a second time down to
 * the requested grouping, using GROUPING values to pick the rows.
 */
package com.valdavio.algebra

import com.google.common.collect.ImmutableList
import com.valdavio.algebra.Calcite.RexCallTemplate.Companion.makeCall
import com.valdavio.algebra.FieldMap.CannotParseToRel
import com.valdavio.algebra.FieldMap.LookerSqlParseResult
import com.valdavio.dialects.HTDialect
import com.valdavio.lookml_common.LookmlObjectTypes
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.DimensionalizedMeasure
import com.valdavio.lookml_common.LookmlObjectTypes.FieldInPlace
import org.apache.calcite.plan.hep.HepPlanner
import org.apache.calcite.plan.hep.HepProgramBuilder
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rel.rules.CoreRules
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.SqlOperator
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.AND
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.AS
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.CASE
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.COALESCE
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.CONCAT
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.COUNT
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.EQUALS
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.ImmutableBitSet
import org.apache.commons.codec.digest.DigestUtils

/**
 * Holds the shared aggregation pipeline and its two concrete strategies.
 */
object Aggregators {

  /**
   * Subclasses must supply reAggregate. groupKeyNode, aggregateFields, aggregateFilters,
   * toDimensionalizedReAggregate and doGroupAggregate are the hooks that a strategy may replace.
   */
  abstract class BaseAggregator {
    /**
     * When true, toAggCall marks dimensionalized measures as needing re-aggregation, asks for
     * their filters inline, and routes them to toDimensionalizedReAggregate on the second pass.
     * The base value is false, so BasicAggregator never sets requiresReAgg.
     */
    protected open val customAggregationForReAggregation: Boolean = false

    /**
     * The group keys are located through fieldSql.fieldOrdinals, so fieldSql's field list must
     * describe relNode's columns on entry. The method pushes relNode and leaves nothing on the
     * stack, because build() pops the final node and returns it.
     */
    open fun doGroupAggregate(
      relNode: RelNode,
      relBuilder: RelBuilder,
      fieldSql: FieldMap
    ): RelNode {
      relBuilder.push(relNode)
      // These are the requested fields that carry a filter condition in the request.
      val aggFieldNames = fieldSql.fieldNames.filter {
        fieldSql.request.conditionDefs[it] != null
      }

      // Only filtered fields with an aggregate type, meaning measures, become post-aggregate
      // filters. They are also aggregated as extra columns, because aggregateFields appends them
      // after the requested aggregates.
      val aggFieldFilters = aggFieldNames.filter {
        fieldSql.lookupField(it).lookmlField.aggregateType != null
      }

      // groupKeys is the bit set of input ordinals for the full grouping. groupKeyNode may also
      // carry subtotal grouping sets.
      val (groupKeys, groupKeyNode) = groupKeyNode(fieldSql, relBuilder)
      val (aggFields, requiresReAgg, projectsForAggs) = fieldSql.withBuildingAggregateContext {
        aggregateFields(aggFieldFilters, fieldSql, relBuilder)
      }
      // The aggregate's output row is the group-key columns in ascending ordinal order, followed
      // by one column per aggregate call in list order. The naming on the next lines depends on
      // this layout.
      relBuilder.aggregate(groupKeyNode, aggFields.map { it.second })

      // Example: group keys {0,3} with field list [a, b, c, d] give the names [a, d].
      val groupKeyNames = groupKeys.mapIndexed { indexInAgg, indexInUnderlyingProject ->
        // group keys beyond the known field list keep the name Calcite gave the aggregate column
        fieldSql.fieldList.getOrNull(indexInUnderlyingProject)
          ?: relBuilder.peek().rowType.fieldNames[indexInAgg]
      }
      // The field list must be reset to the aggregate's row here. If it were not, the fieldOrdinal
      // lookups used by the filter and the later steps would point at the pre-aggregate columns.
      val fieldNamesAfterAgg = groupKeyNames.plus(aggFields.map { it.first })
      fieldSql.resetFieldList(fieldNamesAfterAgg)
      // Runs while the filter columns still exist and before any re-projection. Each condition in
      // the list is a separate HAVING-style predicate, and RelBuilder combines them with AND.
      relBuilder.filter(aggregateFilters(aggFieldFilters, fieldSql, relBuilder))

      // Some aggregates need an expression computed on top of the raw aggregate, such as COALESCE
      // wrappers, expression templates or grouping columns. Their raw columns are dropped, and the
      // resolved expressions are appended under the same keys.
      if (projectsForAggs.isNotEmpty()) {
        val fieldsToBePreprojected = projectsForAggs.map { it.first }.toSet()
        // The indexes refer to positions in the post-aggregate field list, which matches
        // relBuilder.fields() at this point.
        val indexesToDrop = findIndexesToDropAfterAgg(requiresReAgg, fieldSql, aggFieldFilters, fieldsToBePreprojected)
        val reProjectFields = relBuilder.fields()
          .filterIndexed { idx, _ -> !indexesToDrop.contains(idx) }
          .plus(projectsForAggs.map { it.second.resolve(relBuilder) })
        relBuilder.project(reProjectFields)
        // The names follow exactly the same drop-then-append order as the expressions, so the
        // field list stays aligned with the new row.
        val fieldNamesAfterProject = fieldNamesAfterAgg
          .filterIndexed { idx, _ -> !indexesToDrop.contains(idx) }
          .plus(projectsForAggs.map { it.first })
        fieldSql.resetFieldList(fieldNamesAfterProject)
      } else if (aggFieldFilters.isNotEmpty()) {
        // the agg filter columns are only needed for the filter above, so project them away afterwards
        relBuilder.project(
          relBuilder.fields().dropLast(aggFieldFilters.size),
          relBuilder.peek().rowType.fieldNames.dropLast(aggFieldFilters.size)
        )
        // After this reset the field list again ends with the last requested aggregate.
        fieldSql.resetFieldList(fieldSql.fieldList.dropLast(aggFieldFilters.size))
      }

      // Only a strategy whose toAggCall set requiresReAgg reaches this step. After reAggregate,
      // the names are rebuilt as the group fields followed by the aggregate fields. Each list is
      // sorted by its position in the field list as it stood before the second aggregate.
      if (requiresReAgg) {
        reAggregate(aggFieldFilters, fieldSql, relBuilder)
        val sortedAggNames = fieldSql.request.aggregateFields.sortedBy { fieldSql.fieldOrdinal(it) }
        val sortedGroupNames = fieldSql.request.fieldsToGroup.sortedBy { fieldSql.fieldOrdinal(it) }
        fieldSql.resetFieldList(sortedGroupNames + sortedAggNames)
      }

      // The rollup step adds a projection only when rollupable aggregates contributed extra
      // inner-aggregate columns. The references to those columns are carried into the final
      // projection.
      val extraAggFieldRefs = if (fieldSql.anyRollupable) {
        val (reProjectFields, newFieldNames, addedAggFieldRefs) =
          handleRollupableAggs(relBuilder, groupKeys, fieldSql)

        if (addedAggFieldRefs.isNotEmpty()) {
          relBuilder.project(reProjectFields)
          fieldSql.resetFieldList(newFieldNames)
          addedAggFieldRefs
        } else {
          emptyList()
        }
      } else {
        emptyList()
      }

      // add the final projections for aliasing
      val fieldsInOrder = aliasedSelectFieldInProperOrder(relBuilder, fieldSql, extraAggFieldRefs)
      // Passing force=true makes RelBuilder create this project even when it would be an identity
      // mapping. The projection also drops columns such as __empty_count and leftover filter or
      // helper columns that are not requested fields.
      relBuilder.project(fieldsInOrder, emptyList(), true)
      return relBuilder.build()
    }

    /**
     * Returns the post-aggregate indexes that must not survive into the re-projection, as a union
     * of two rules. One rule drops dimensionalized-measure columns by their request position. The
     * other drops columns by name.
     */
    private fun findIndexesToDropAfterAgg(
      requiresReAgg: Boolean,
      fieldSql: FieldMap,
      aggFieldFilters: List<String>,
      fieldsToBePreprojected: Set<String>
    ): Set<Int> {
      // drop dim measures grouped by from the post-agg project
      val indexesToDropForDimMeas = if (requiresReAgg) {
        // On the re-aggregation path the dimensionalized-measure columns are kept, because
        // reAggregate reads them by name.
        emptySet()
      } else {
        // Assumes the aggregate columns follow the group columns in request order. Example: two
        // grouped fields and aggregates [m, dm], with dm dimensionalized, give index 3.
        fieldSql.request.aggregateFields.mapIndexedNotNull { idx, aggName ->
          (idx + fieldSql.request.fieldsToGroup.size).takeIf {
            fieldSql.lookupField(aggName).isDimensionalizedMeasure
          }
        }.toSet()
      }

      // add returns false for a name that has already been seen, which marks later copies of the
      // same column.
      var alreadySeenFields = mutableSetOf<String>()
      // Example: field "x" is both a filter and a requested aggregate, and appears twice. Its
      // first column is kept and its second is dropped. A filter-only field is dropped at each
      // occurrence. Names with the special parse prefix and names being re-projected are always
      // dropped.
      val droppedByName = fieldSql.fieldList.mapIndexedNotNull { idx, fName ->
        idx.takeIf {
          fName.startsWith(FieldMap.specialParsePrefix)
            || fieldsToBePreprojected.contains(fName)
            ||
            // an agg filter that is also a requested aggregate keeps its first column;
            // every other agg filter column is dropped
            (aggFieldFilters.contains(fName) && (!alreadySeenFields.add(fName) || !fieldSql.request.aggregateFields.contains(
              fName
            )))
        }
      }
      return indexesToDropForDimMeas.union(droppedByName)
    }

    // Oracle and SQL Server use GROUPING_ID, every other dialect uses GROUPING
    protected fun groupingOp(htDialect: HTDialect): SqlOperator {
      return when {
        htDialect.dialectName() == "oracle" || htDialect.dialectName().startsWith("mssql") -> SqlStdOperatorTable.GROUPING_ID
        else -> SqlStdOperatorTable.GROUPING
      }
    }

    /**
     * Only toAggCall calls this, and only when reAggregating and customAggregationForReAggregation
     * are both true. The base class never meets that condition, and GroupingSetsReAggregator
     * overrides this method.
     */
    protected open fun toDimensionalizedReAggregate(
      fieldSql: FieldMap,
      relBuilder: RelBuilder,
      aggFieldInPlace: LookmlObjectTypes.FieldInPlace
    ): Pair<List<Pair<String, RelBuilder.AggCall>>, Calcite.ResolvableRexTemplate> {
      throw AssertionError("Not supported on this type of aggregator")
    }

    /**
     * The base version ignores reAggregating. It groups on the ordinals that fieldSql assigns to
     * the requested group fields.
     */
    protected open fun groupKeyNode(
      fieldSql: FieldMap,
      relBuilder: RelBuilder,
      reAggregating: Boolean = false
    ): Pair<ImmutableBitSet, RelBuilder.GroupKey> {
      val (allGroupedFields, groupSets) = groupKeyBitSets(fieldSql, fieldSql.request.fieldsToGroup)
      return Pair(allGroupedFields, relBuilder.groupKey(allGroupedFields, groupSets))
    }

    /**
     * The first grouping set is always the full grouping, followed by one set per subtotal field
     * set. Example: [a, b] at ordinals 0 and 1 with subtotal [[a]] gives key {0,1} and sets
     * [{0,1},{0}]. Without subtotals there is a single set, which is a plain GROUP BY.
     */
    protected fun groupKeyBitSets(
      fieldSql: FieldMap,
      groupedPivotFields: List<String>
    ): Pair<ImmutableBitSet, List<ImmutableBitSet>> {
      val groupKey = ImmutableBitSet.of(fieldSql.fieldOrdinals(groupedPivotFields))
      val groupingSetSubtotalGroupKeys = fieldSql.request.subtotalFieldSets?.map {
        ImmutableBitSet.of(fieldSql.fieldOrdinals(it))
      } ?: ImmutableList.of()
      val groupingSetGroupKeys = listOf(groupKey).plus(groupingSetSubtotalGroupKeys)
      return Pair(groupKey, groupingSetGroupKeys)
    }

    /**
     * namedAggs pairs a column name with its aggregate call. projectsOnTopOfAggs pairs a key with
     * a template that is resolved by name after the aggregate. A non-empty projection list means
     * the matching raw column is replaced.
     */
    protected data class AggregateFieldsResult(
      val namedAggs: List<Pair<String, RelBuilder.AggCall>>,
      val requiresReAgg: Boolean = false,
      val projectsOnTopOfAggs: List<Pair<String, Calcite.ResolvableRexTemplate>> = emptyList()
    )

    /**
     * Walks the aggregate fields in request order alongside the aggregate's output columns.
     * offsetCounter consumes one column per main aggregate and one per extra inner column. It
     * returns three things: the re-projection list (group columns, main aggregate expressions,
     * extras), its names, and input references to the extras' positions in that new projection.
     */
    private fun handleRollupableAggs(
      relBuilder: RelBuilder,
      groupKey: ImmutableBitSet,
      fieldSql: FieldMap
    ): Triple<List<RexNode>, List<String>, List<RexNode>> {
      // offsetCounter tracks the next aggregate column after the group keys
      var offsetCounter = 0
      /**
       * There is one entry per requested aggregate. For a rollupable measure the entry is the
       * de-rolled expression rather than a column reference.
       */
      val aggFieldRefs = arrayListOf<RexNode>()
      /**
       * Keyed by name, so an inner aggregate that several expressions share is added once. The map
       * keeps its insertion order.
       */
      val extraAggFieldRefs = linkedMapOf<String, RexNode>()
      fieldSql.request.aggregateFields.forEach { agg ->
        val aggField = fieldSql.lookupField(agg)
        // A rollupable measure produced several aggregate columns. The de-rolled expression stands
        // in for the measure, and each of the numFieldsCreatedForRollup columns becomes an extra.
        if (RollupableAggs.isRollupable(aggField, fieldSql)) {
          aggFieldRefs.add(RollupableAggs.deRollup(aggField, relBuilder, fieldSql))
          repeat(RollupableAggs.numFieldsCreatedForRollup(aggField, fieldSql)) {
            // Example: with two group keys and an offset of 3, this references output column 5.
            val ref = relBuilder.field(groupKey.cardinality() + offsetCounter++)
            extraAggFieldRefs[ref.name] = ref
          }
        } else if (aggField.lookmlField.aggregateType == LookmlObjectTypes.AggregateType.EXPRESSION
          && aggField.isRollupableAgg) {
          // An expression measure that can roll up. Its own column comes first, then one column
          // per inner aggregate whose name has not been seen yet.
          val ref = relBuilder.field(groupKey.cardinality() + offsetCounter++)
          aggFieldRefs.add(ref)
          // If the SQL cannot be parsed, only the main column is consumed and no extras are
          // recorded.
          try {
            (fieldSql.parseLookerMeasureFieldSql(aggField) as? LookerSqlParseResult.AggExpression)
              ?.aggsAndNames
              ?.forEach { (aggName, _) ->
                if (!extraAggFieldRefs.containsKey(aggName)) {
                  val ref = relBuilder.field(groupKey.cardinality() + offsetCounter++)
                  extraAggFieldRefs[aggName] = ref
                }
              }
          } catch (e: FieldMap.CannotParseToRel) {
            // ignore
          }
        } else {
          val ref = relBuilder.field(groupKey.cardinality() + offsetCounter++)
          aggFieldRefs.add(ref)
        }
      }
      val extraAggFieldRefList = extraAggFieldRefs.values.toList()
      /**
       * The group columns are taken as the first fieldsToGroup.size columns of the current row.
       */
      val fieldsToReProject =
        (relBuilder.fields().take(fieldSql.request.fieldsToGroup.size) + aggFieldRefs + extraAggFieldRefList)
      /**
       * Example: 2 group columns, 3 aggregate expressions and 2 extras give a 7-wide projection,
       * with extras referenced at positions 5 and 6.
       */
      val addedAggFieldRefs =
        (fieldsToReProject.size-extraAggFieldRefs.size until fieldsToReProject.size).map {
          RexInputRef(
            it, fieldsToReProject[it].type
          )
        }
      /**
       * relBuilder.field returns RexInputRef, so the cast holds for every extra recorded above.
       */
      val newFieldNames = fieldSql.fieldList.take(fieldSql.request.fieldsToGroup.size) +
        fieldSql.request.aggregateFields + extraAggFieldRefList.map { (it as RexInputRef).name }
      return Triple(fieldsToReProject, newFieldNames, addedAggFieldRefs)
    }

    /**
     * Output order is the requested group fields, then the requested aggregates, each found
     * through fieldOrdinal in the current field list, then the extra rollup references appended
     * unchanged.
     */
    private fun aliasedSelectFieldInProperOrder(
      relBuilder: RelBuilder,
      fieldSql: FieldMap,
      extraAggFieldRefs: List<RexNode>
    ): List<RexNode> {
      return (fieldSql.request.fieldsToGroup + fieldSql.request.aggregateFields).map { fName ->
        val fieldRex = relBuilder.field(fieldSql.fieldOrdinal(fName))
        val selectAs = fieldSql.lookupField(fName).selectAs
        // alias whenever the Calcite name differs from the select alias
        if (fieldRex.name != selectAs) {
          relBuilder.alias(fieldRex, selectAs)
        } else {
          fieldRex
        }
      } + extraAggFieldRefs
    }

    /**
     * Chooses one of three forms. A rollupable measure becomes one call per roll-up component. A
     * dimensionalized measure on the second pass goes to toDimensionalizedReAggregate. Anything
     * else becomes a single call, or a keyed expression of several calls.
     */
    protected fun toAggCall(
      fieldName: String,
      relBuilder: RelBuilder,
      fieldSql: FieldMap,
      reAggregating: Boolean = false
    ): AggregateFieldsResult {
      val fieldInPlace = fieldSql.lookupField(fieldName)

      // Each component is named by its own LookML field name and aliased by its select alias.
      // requiresReAgg keeps its default of false.
      return if (RollupableAggs.isRollupable(fieldInPlace, fieldSql)) {
        AggregateFieldsResult(
          RollupableAggs.rollupAgg(fieldInPlace, fieldSql).map {
          it.lookmlField.name to fieldSql.toAggCall(it, it.selectAs, requiresInlineDimMeasFilter = customAggregationForReAggregation)
        }
        )
      } else if (reAggregating && fieldInPlace.isDimensionalizedMeasure && customAggregationForReAggregation) {
        // This second-pass branch returns its template as a projection keyed by the measure's
        // field name, so the raw array-aggregate columns are dropped after the aggregate.
        val (aggParts, projectPart) = toDimensionalizedReAggregate(
          fieldSql,
          relBuilder,
          fieldInPlace
        )
        AggregateFieldsResult(aggParts, projectsOnTopOfAggs = listOf(fieldInPlace.lookmlField.name to projectPart))
      } else {
        val requiresReAgg = fieldInPlace.isDimensionalizedMeasure && customAggregationForReAggregation
        // a re-aggregated dimensionalized measure is aggregated under a temporary alias and
        // projected back to its real alias wrapped in COALESCE(..., 0)
        val resolvedMeasure = fieldSql.resolvedMeasure(fieldInPlace)
        val aggregateType = resolvedMeasure.lookmlField.aggregateType
        // LIST and EXPRESSION measures are never wrapped in COALESCE, even when they are
        // re-aggregated.
        val shouldProjectCoalesce = requiresReAgg
          && aggregateType != LookmlObjectTypes.AggregateType.LIST && aggregateType != LookmlObjectTypes.AggregateType.EXPRESSION
        // The hash is deterministic, so the COALESCE template below can refer to the temporary
        // column by the same name. The name is "tmp_" followed by the first 12 hex characters of
        // the MD5 of the select alias.
        val aliasForAgg =
          if (shouldProjectCoalesce) "tmp_" + DigestUtils.md5Hex(fieldInPlace.selectAs).take(12) else fieldInPlace.selectAs
        val projectsOnTopOfAgg = if (shouldProjectCoalesce) {
          // Produces COALESCE(tmp column, 0) AS select alias. It is keyed by the field name, which
          // is also the raw aggregate's name in the field list, so doGroupAggregate drops that raw
          // column and appends this expression.
          val coalesced = makeCall(COALESCE, aliasForAgg, relBuilder.literal(0))
          listOf(
            fieldInPlace.lookmlField.name to makeCall(AS, coalesced, relBuilder.literal(fieldInPlace.selectAs))
          )
        } else emptyList()

        // handles keyed expressions
        if (aggregateType == LookmlObjectTypes.AggregateType.EXPRESSION) {
          try {
            // Inline filters apply only when the measure has filters and the strategy
            // re-aggregates. Otherwise dimMeasFilters stays null and the calls are left
            // unfiltered.
            val dimMeasFilters = fieldInPlace.lookmlField.dimensionalizedMeasure?.filters?.takeUnless {
              it.isEmpty() || !customAggregationForReAggregation
            }?.let {
              dimMeasFiltersRex(fieldInPlace.lookmlField.dimensionalizedMeasure!!, fieldSql, relBuilder)
            }
            // A single aggregate or a keyed expression is handled here. Any other parse result
            // falls through to the general case.
            when (val parseResult = fieldSql.parseLookerMeasureFieldSql(resolvedMeasure)) {
              is LookerSqlParseResult.Agg -> {
                var aggCall = fieldSql.toAggCall(
                  parseResult.sqlAggFunction,
                  parseResult.isDistinct,
                  aliasForAgg,
                  parseResult.aggCallArgs
                )
                // Attaches the filter as the aggregate call's FILTER condition, so only rows that
                // meet the measure's filters are aggregated.
                if (dimMeasFilters != null) {
                  aggCall = aggCall.filter(dimMeasFilters)
                }

                return AggregateFieldsResult(
                  listOf(fieldInPlace.lookmlField.name to aggCall),
                  requiresReAgg,
                  projectsOnTopOfAgg
                )
              }
              is LookerSqlParseResult.AggExpression -> {
                // Each inner aggregate becomes its own column under its parsed name. The template
                // then combines those columns by name after the aggregate.
                var aggCalls = parseResult.aggsAndNames.map { (name, agg) ->
                  var aggCall = fieldSql.toAggCall(
                    agg.sqlAggFunction,
                    agg.isDistinct,
                    name,
                    agg.aggCallArgs
                  )
                  if (dimMeasFilters != null) {
                    aggCall = aggCall.filter(dimMeasFilters)
                  }
                  name to aggCall
                }
                // The alias is aliasForAgg, so when COALESCE is added below it can wrap this
                // expression in the same way as the non-expression case.
                val projectTemplate = makeCall(
                  AS,
                  // alias so the expression matches the alias applied later to this same field
                  parseResult.rexTemplate,
                  relBuilder.literal(aliasForAgg)
                )
                val projectWithCoalesce: MutableList<Pair<String, Calcite.ResolvableRexTemplate>> =
                  if (shouldProjectCoalesce) {
                    val coalesced = makeCall(COALESCE, projectTemplate, relBuilder.literal(0))
                    mutableListOf(
                      fieldInPlace.lookmlField.name to makeCall(
                        AS,
                        coalesced,
                        relBuilder.literal(fieldInPlace.selectAs)
                      )
                    )
                  } else {
                    mutableListOf(fieldInPlace.lookmlField.name to projectTemplate)
                  }
                // rollupable aggs also project each inner aggregate by its own name
                if (fieldInPlace.isRollupableAgg) {
                  projectWithCoalesce.addAll(aggCalls.map { (aggName, _) ->
                    aggName to Calcite.RexCallTemplate.RexTemplateArg.ColNameRef(aggName)
                  })
                }
                // requiresReAgg is passed through here, so a keyed-expression dimensionalized
                // measure still triggers the second pass.
                return AggregateFieldsResult(aggCalls, requiresReAgg, projectWithCoalesce)
              }
              else -> {}
            }
          } catch (ignore: CannotParseToRel) {
            // fall back to the general case below
          }
        }

        // just the general case non keyed expression
        val aggCall =
          fieldSql.toAggCall(
            fieldInPlace,
            alias = aliasForAgg,
            requiresInlineDimMeasFilter = customAggregationForReAggregation
          )
        // The aggregate is keyed by the LookML field name, not the alias. The field list and the
        // drop logic in doGroupAggregate work on these names.
        AggregateFieldsResult(
          // use the actual field name here
          listOf(fieldInPlace.lookmlField.name to aggCall),
          requiresReAgg,
          projectsOnTopOfAgg
        )
      }
    }

    /**
     * The list is the requested aggregates followed by the filter-only measures, so the filter
     * columns sit at the end of the aggregate row. That is why doGroupAggregate can drop them with
     * dropLast.
     */
    protected open fun aggregateFields(
      aggFieldFilters: List<String>,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    ): AggregateFieldsResult {
      val aggregateFieldNames = fieldSql.request.aggregateFields.plus(aggFieldFilters)
      val (aggs, requiresReAgg, projects) =
        if (aggregateFieldNames.isEmpty()) {
          // With no aggregates, a COUNT(1) named __empty_count is supplied. The final aliasing
          // projection selects only requested fields, so this column never reaches the output.
          AggregateFieldsResult(
            ImmutableList.of(
              "__empty_count" to fieldSql.toAggCall(
                COUNT,
                false,
                "__empty_count",
                listOf(relBuilder.literal(1))
              )
            )
          )
        } else {
          val aggsWithRequiresReAgg =
            aggregateFieldNames.map { toAggCall(it, relBuilder, fieldSql) }
          AggregateFieldsResult(
            aggsWithRequiresReAgg.flatMap { it.namedAggs },
            aggsWithRequiresReAgg.any { it.requiresReAgg },
            aggsWithRequiresReAgg.flatMap { it.projectsOnTopOfAggs }
          )
        }
      // distinct removes only name/call pairs that compare equal. Duplicate names that remain are
      // handled by the name-based dropping in findIndexesToDropAfterAgg.
      return AggregateFieldsResult(aggs.distinct(), requiresReAgg, projects)
    }

    /**
     * Returns one condition per filtered measure, built from the request's condition for that
     * field.
     */
    protected open fun aggregateFilters(
      aggFieldFilters: List<String>,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    ): List<RexNode> {
      val aggFilters = aggFieldFilters.map {
        fieldSql.toAggregateConditionRex(it, fieldSql.request.conditionDefs[it])
      }.let {
        // sql_always_having is added only when the top of the stack is the aggregate itself. That
        // is the case when doGroupAggregate calls this directly after aggregating.
        if (fieldSql.request.sqlAlwaysHaving != null && relBuilder.peek() is Aggregate) {
          // add the sql_always_having condition when filtering directly on the aggregate
          it + fieldSql.toGlobalConditionRex(fieldSql.request.baseView, fieldSql.request.sqlAlwaysHaving)
        } else {
          it
        }
      }
      return aggFilters
    }

    /**
     * Called after the first aggregate and filter, with the result on top of relBuilder. It must
     * leave the re-aggregated relation on the stack.
     */
    protected abstract fun reAggregate(
      aggFieldFilters: List<String>,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    )

    companion object {
      // The exact dialect name bigquery_standard_sql selects TO_JSON_STRING. Every other dialect
      // gets TO_JSON.
      fun toJsonOp(htDialect: HTDialect): SqlOperator =
        if (htDialect.dialectName() == "bigquery_standard_sql") Calcite.TO_JSON_STRING else Calcite.TO_JSON
      // True when the dialect's subtotal strategy is not "grouping_set". It is also true for
      // mssql-prefixed dialects when the request has subtotals or the field map reports duplicate
      // dimensions in dimensionalized measures.
      fun dialectShouldRewriteGroupingSetsForDimMeas(
        htDialect: HTDialect,
        request: Request,
        fieldSql: FieldMap
      ) =
        htDialect.subtotalStrategy() != "grouping_set" ||
          (htDialect.dialectName().startsWith("mssql") && ((request.subtotalFieldSets?.isNotEmpty()
            ?: false) || fieldSql.hasDuplicateDimensionsInDimensionalizedMeasures()))

      // True when the dialect needs a resort for turtles, when its turtle result style is not
      // "final", or when it is bigquery_standard_sql.
      fun dialectShouldRewriteArrayAggsForDimMeas(htDialect: HTDialect) =
        htDialect.turtleRequiresResort() || htDialect.turtleDbResultStyle() != "final" || htDialect.dialectName() == "bigquery_standard_sql"

      // Builds one condition per filter entry, keyed by field name, and combines them with AND
      // when there are several. Callers pass only measures with non-empty filters. An empty filter
      // map would make first() throw.
      fun dimMeasFiltersRex(
        dimMeas: DimensionalizedMeasure,
        fieldSql: FieldMap,
        relBuilder: RelBuilder
      ): RexNode {
        val theFilters = dimMeas.filters.map {
          val fieldPos = fieldSql.lookupField(it.key)
          val field = fieldPos.lookmlField
          val conDef = ConditionDef(it.value.sql, it.value.htConditionHashDefs)
          fieldSql.toDimensionalConditionRex(field.name, conDef)
        }

        return if (theFilters.size > 1) {
          relBuilder.call(AND, theFilters)
        } else {
          theFilters.first()
        }
      }
    }
  }

  /**
   * customAggregationForReAggregation stays false, so no AggregateFieldsResult sets requiresReAgg,
   * and doGroupAggregate never reaches this reAggregate.
   */
  object BasicAggregator : BaseAggregator() {
    override fun reAggregate(aggFieldFilters: List<String>, fieldSql: FieldMap, relBuilder: RelBuilder) {
      throw AssertionError("Standard aggregator should not be asked to perform this operation")
    }
  }

  // Aggregator for dimensionalized measures: aggregates over grouping sets that include each
  // measure's dimension, then re-aggregates down to the requested grouping
  object GroupingSetsReAggregator : BaseAggregator() {
    /**
     * Turning this on makes toAggCall mark dimensionalized measures for the second pass and apply
     * their filters inline.
     */
    override val customAggregationForReAggregation = true

    /**
     * The input is the first aggregate's output. Its columns include the requested group fields,
     * each measure's dimension column, and one grouping_<hash> column per dimensionalized measure.
     * The method groups again by the requested fields, turns each measure back into one value per
     * row, and projects those values.
     */
    override fun reAggregate(
      aggFieldFilters: List<String>,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    ) {
      val aggFieldPosses = fieldSql.request.aggregateFields.map { fieldSql.lookupField(it) }

      // drop rows where a filtered dimension was nulled out while being part of its measure's grouping
      val dimAggsWithFilters = aggFieldPosses.filter { it.lookmlField.dimensionalizedMeasure?.filters?.isNotEmpty() ?: false }
      // In a row where the measure's grouping value is 0, every column of that GROUPING call,
      // including the dimension column, was grouped. A NULL dimension there therefore comes from
      // the filter CASE yielding NULL.
      if (dimAggsWithFilters.isNotEmpty()) {
        val filterOutNulls = dimAggsWithFilters.map {
          val dimFilterName = nameForDimensionInDimMeas(fieldSql, it)
          val groupingName = groupingNameForAgg(it)
          relBuilder.not(
            relBuilder.and(
              relBuilder.isNull(relBuilder.field(dimFilterName)),
              relBuilder.equals(relBuilder.field(groupingName), relBuilder.literal(0))
            )
          )
        }
        relBuilder.filter(relBuilder.and(filterOutNulls))
      }

      // grouping ids to pick out from each level of aggs below, at each agg level
      val fieldsToGroupSelectAs = fieldSql.request.fieldsToGroup.map { fieldSql.lookupField(it).selectAs }
      // Lists the dimension column names used by each dimensionalized measure, in request order.
      val dimMeasAggDims = aggFieldPosses.filter {
        it.isDimensionalizedMeasure
      }.map {
        nameForDimensionInDimMeas(fieldSql, it)
      }
      // The group fields come first and the measure dimensions last. The GROUPING values computed
      // below assume this argument order.
      val allDimensionsSelectAs = (fieldsToGroupSelectAs + dimMeasAggDims)
      // There is one value per main grouping set, with the low (total dimensions minus set size)
      // bits set. Example: dimensions [a, b, d] give 1 for the set [a, b] and 3 for the subtotal
      // [a].
      val firstLevelgroupingValuesToKeep = groupingIdsForFieldSubsets(
        fieldSql.request,
        allDimensionsSelectAs
      )
      // The same values computed over the requested fields alone. Example: with fields [a, b], the
      // full set gives 0 and the subtotal [a] gives 1.
      val groupingSetValsForNextLevel = groupingIdsForFieldSubsets(
        fieldSql.request,
        fieldSql.request.fieldsToGroup
      )
      // Results are built in request order. Their positions are used later by dimAggIndexes and by
      // the ordering of the projections.
      val aggCallResults = fieldSql.request.aggregateFields.map { fieldName ->
        val fieldInPlace = fieldSql.lookupField(fieldName)
        if (fieldInPlace.isDimensionalizedMeasure) {
          toAggCall(
            fieldName,
            relBuilder,
            fieldSql,
            true
          )
        } else {
          // The first-level aggregate column is found by its select alias, which was the alias
          // given to its aggregate call.
          val aggOperand = relBuilder.field(fieldSql.lookupField(fieldName).selectAs)
          val dimFieldRexes = allDimensionsSelectAs.map { relBuilder.field(it) }
          val groupingIdOp = groupingOp(fieldSql.htDialect)
          val fullGrouping = relBuilder.call(groupingIdOp, dimFieldRexes)
          // MAX(CASE WHEN GROUPING(all dims) = [value] THEN agg ELSE NULL END) AS agg_[hash]_[value]
          val aggCalls = firstLevelgroupingValuesToKeep.map { groupingVal ->
            val aggInput = relBuilder.call(
              SqlStdOperatorTable.CASE,
              relBuilder.equals(fullGrouping, relBuilder.literal(groupingVal)),
              aggOperand,
              relBuilder.literal(null)
            )

            // Each name is unique per measure and grouping value, so the CASE projection below can
            // refer to it by name.
            val aggName = nameForAggAtGrouping(fieldName, groupingVal)

            aggName to relBuilder.aggregateCall(
              SqlStdOperatorTable.MAX,
              aggInput
            ).`as`(aggName)
          }

          // CASE
          //   WHEN GROUPING(group keys) = [grouping value 1] THEN agg_[hash]_[level below value 1]
          //   WHEN GROUPING(group keys) = [grouping value 2] THEN agg_[hash]_[level below value 2]
          //   . . .
          //   ELSE agg_[hash]_[last level below value]
          // END
          val projectTheAgg = Calcite.RexCallTemplate.makeCall(
            CASE,
            *groupingSetValsForNextLevel.withIndex().flatMap { (idx, groupingVal) ->
              listOf<Any>(
                makeCall(
                  EQUALS,
                  makeCall(groupingIdOp, *fieldsToGroupSelectAs.toTypedArray()),
                  relBuilder.literal(groupingVal)
                ),
                nameForAggAtGrouping(fieldName, firstLevelgroupingValuesToKeep[idx])
              )
            }.plus(
              nameForAggAtGrouping(fieldName, firstLevelgroupingValuesToKeep.last())
            ).toTypedArray()
          )
          // This result never asks for another pass, and it is keyed by field name so that its raw
          // MAX columns are dropped.
          AggregateFieldsResult(
            aggCalls,
            false,
            listOf(
              fieldName to projectTheAgg
            )
          )
        }
      }
      // Holds the request positions of the dimensionalized measures. It is used to move their
      // projections to the end.
      val dimAggIndexes = aggFieldPosses.mapIndexed() { index, fieldInPlace ->
        if (fieldInPlace.isDimensionalizedMeasure) index else null
      }.filterNotNull().toSet()
      // Passing true selects the branch that finds the requested fields by select alias in the
      // current row.
      val groupKeyNode = groupKeyNode(fieldSql, relBuilder, true).second
      // The flag marks calls whose owning result projects on top, so their raw columns are dropped
      // after filtering.
      val aggCalls = aggCallResults.flatMap { res -> res.namedAggs.map { it to res.projectsOnTopOfAggs.isNotEmpty() } }

      // Takes MIN and MAX of each measure's first-level grouping column. The filter below reads
      // them by position.
      val minGroupingAggs = aggFieldPosses.filter {
        it.isDimensionalizedMeasure
      }.map {
        relBuilder.aggregateCall(SqlStdOperatorTable.MIN, relBuilder.field(groupingNameForAgg(it)))
      }

      val maxGroupingAggs = aggFieldPosses.filter {
        it.isDimensionalizedMeasure
      }.map {
        relBuilder.aggregateCall(SqlStdOperatorTable.MAX, relBuilder.field(groupingNameForAgg(it)))
      }

      // the aggregates, then MIN and MAX of each dimensionalized measure's grouping column
      relBuilder.aggregate(groupKeyNode, aggCalls.map { it.first.second }
        .plus(minGroupingAggs)
        .plus(maxGroupingAggs))

      // This step runs only when the filtered-null check added a Filter. In that case build() pops
      // the new aggregate, and the rebuilt tree is pushed back in its place.
      if (dimAggsWithFilters.isNotEmpty()) {
        // move the filter below the projection feeding the aggregate and merge the projections
        val node = relBuilder.build() as LogicalAggregate
        relBuilder.push(forceCombineProjectFilterSandwich(node, relBuilder))
      }

      // Row layout after the aggregate: the group columns, then the aggCalls, then one MIN and one
      // MAX per dimensionalized measure. Example: 2 group columns, 3 calls and 1 measure put MIN
      // at 5 and MAX at 6.
      val dimensionalized = aggFieldPosses.filter {
        it.isDimensionalizedMeasure
      }
      // MIN(grouping) < 2 for every dimensionalized measure
      val isARealRowCondition: RexNode = relBuilder.and(
        dimensionalized.mapIndexed() { idx, aggPos ->
          val minGroupingAgg = relBuilder.field(idx + aggCalls.size + fieldSql.request.fieldsToGroup.size)
          relBuilder.call(SqlStdOperatorTable.LESS_THAN, minGroupingAgg, relBuilder.literal(2))
        }
      )
      // MAX(grouping) > 0 for every dimensionalized measure
      val aggregateWasNotFilteredCondition = relBuilder.and(
        dimensionalized.mapIndexed() { idx, aggPos ->
            val maxGroupingAgg = relBuilder.field(idx + aggCalls.size + fieldSql.request.fieldsToGroup.size + minGroupingAggs.size)
          relBuilder.call(SqlStdOperatorTable.GREATER_THAN, maxGroupingAgg, relBuilder.literal(0))
        }
      )
      relBuilder.filter(
        relBuilder.and(
          isARealRowCondition,
          aggregateWasNotFilteredCondition
        )
      )

      // drop the MIN/MAX grouping columns and the aggregates that get re-projected
      val groupingIdAggregateIndexes =
        (0..(minGroupingAggs.size + maxGroupingAggs.size)).map {
          // Starting at the first MIN column, these indexes cover every MIN and MAX grouping
          // column.
          it + fieldSql.request.fieldsToGroup.size + aggCalls.size
        }

      // Raw aggregate columns whose results are re-projected are dropped, shifted past the group
      // columns.
      val indexesToDrop: List<Int> =
        aggCalls.mapIndexed() { index, (_, needsReProject) ->
          if (needsReProject) index + fieldSql.request.fieldsToGroup.size else null
        }.filterNotNull().plus(groupingIdAggregateIndexes)
      val anyProjects = aggCallResults.any { it.projectsOnTopOfAggs.isNotEmpty() }
      if (anyProjects) {
        // The kept columns are resolved before the new projection, so the templates below still
        // see the raw aggregate columns by name.
        val withoutReProjects =
          relBuilder.fields().filterIndexed { index, _ -> !indexesToDrop.contains(index) }
        // projections of dimensionalized measures go last
        val withReProjects =
          aggCallResults.mapIndexed { index, aggCallResult -> index to aggCallResult }.sortedBy {
            // sortedBy is stable and sorts false before true, so the other measures keep their
            // request order and the dimensionalized ones follow.
            dimAggIndexes.contains(it.first)
          }.map { it.second.projectsOnTopOfAggs }.flatMap {
            it.map { it.second.resolve(relBuilder) }
          }
        relBuilder.project(
          withoutReProjects.plus(withReProjects)
        )
      }
    }

    /**
     * Lets rows through when any dimensionalized measure's GROUPING equals 0, meaning its
     * dimension was grouped. Those rows feed the second pass whatever the measure filters say.
     */
    override fun aggregateFilters(
      aggFieldFilters: List<String>,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    ): List<RexNode> {
      // The base version supplies the per-measure conditions and the sql_always_having condition.
      val aggFilters = super.aggregateFilters(aggFieldFilters, fieldSql, relBuilder)

      // rows where any dimensionalized measure's grouping is 0 pass regardless of the agg filters
      val shouldAlterConditionsForDimensionalizedSubtotals =
        aggFilters.isNotEmpty()
      return if (shouldAlterConditionsForDimensionalizedSubtotals) {
        val dimMeas = fieldSql.request.aggregateFields.map {
          fieldSql.lookupField(it)
        }.filter {
          it.isDimensionalizedMeasure
        }

        val isNotMainGrouping = relBuilder.or(
          dimMeas.map {
            relBuilder.equals(
              rexForGrouping(fieldSql, it).resolve(relBuilder),
              relBuilder.literal(0)
            )
          }
        )
        // Example: filter m > 10 and one dimensionalized measure give (m > 10) OR GROUPING(group
        // fields, dim) = 0.
        listOf(
          relBuilder.or(
            relBuilder.and(aggFilters),
           isNotMainGrouping
          )
        )
      } else {
        aggFilters
      }
    }

    /**
     * Example: field "orders.total" at grouping value 3 gives "agg_" followed by 12 hex characters
     * and then "_3".
     */
    private fun nameForAggAtGrouping(aggName: String, groupingVal: Int) =
      "agg_" + DigestUtils.md5Hex(aggName).take(12) + "_" + groupingVal

    /**
     * The value assumes the grouped columns are the leading arguments of the GROUPING call, so
     * only the trailing ones set bits.
     */
    private fun groupingIdsForFieldSubsets(request: Request, dimensionsFormingSet: List<String>): List<Int> {
      // for each grouping set, find the grouping value that isolates rows
      // belonging to that grouping set
      val allMainGroupingSets = listOf(request.fieldsToGroup).plus(
        request.subtotalFieldSets ?: emptyList()
      )
      return allMainGroupingSets.map {
        (1 shl (dimensionsFormingSet.size - it.size)) - 1
      }
    }

    /**
     * The aggregate's input must be a LogicalProject, or the cast throws. If that project does not
     * sit on a Filter, the aggregate is returned unchanged.
     */
    private fun forceCombineProjectFilterSandwich(
      currentRel: LogicalAggregate,
      relBuilder: RelBuilder
    ): RelNode {
      // aggregate(project(filter(x))) is rebuilt as aggregate(filter(project(x))),
      // then adjacent projects are merged
      val projectInput = currentRel.input as LogicalProject
      val input = projectInput.input as? LogicalFilter
      return if (input != null) {
        relBuilder.push(input.input)
        // The project is rebuilt on the filter's input with its original expressions and names.
        // The filter condition is then applied, by index, to the project's output.
        relBuilder.project(projectInput.projects, projectInput.rowType.fieldNames)
        relBuilder.filter(input.condition)
        relBuilder.aggregate(
          relBuilder.groupKey(
            currentRel.groupSet,
            currentRel.groupSets
          ),
          currentRel.aggCallList
        )
        // PROJECT_MERGE collapses the stacked projects that the rebuild leaves under the
        // aggregate.
        val mergeProgram = HepProgramBuilder().addRuleInstance(
          CoreRules.PROJECT_MERGE
        ).build()
        val mergePlanner = HepPlanner(mergeProgram)

        // build() pops the rebuilt aggregate, so the caller pushes the optimized tree back.
        mergePlanner.root = relBuilder.build()
        mergePlanner.findBestExp()
      } else {
        currentRel
      }
    }

    override fun groupKeyNode(
      fieldSql: FieldMap,
      relBuilder: RelBuilder,
      reAggregating: Boolean
    ): Pair<ImmutableBitSet, RelBuilder.GroupKey> {
      // The second pass finds the requested fields by select alias, because the row it groups is
      // the first aggregate's output, not the original input.
      return if (reAggregating) {
        val groupKeys =
          ImmutableBitSet.builder().addAll((fieldSql.request.fieldsToGroup).map {
            val selectAs = fieldSql.lookupField(it).selectAs
            relBuilder.field(selectAs).index
          }).build()
        val groupingSetSubtotalGroupKeys = fieldSql.request.subtotalFieldSets?.map { fieldSet ->
          ImmutableBitSet.of(fieldSet.map {
            val selectAs = fieldSql.lookupField(it).selectAs
            relBuilder.field(selectAs).index
          })
        } ?: ImmutableList.of()
        val groupingSetGroupKeys = listOf(groupKeys).plus(groupingSetSubtotalGroupKeys)
        val groupKeyNode = relBuilder.groupKey(groupKeys, groupingSetGroupKeys)
        groupKeys to groupKeyNode
      } else if (fieldSql.request.aggregateFields.none {
          fieldSql.lookupField(it).lookmlField.dimensionalizedMeasure != null
        }) {
        super.groupKeyNode(fieldSql, relBuilder, reAggregating)
      } else {
        // Otherwise every grouping set is extended with each measure's dimension column.
        makeGroupSetsToIncludeDimensionalizedMeasures(
          fieldSql.request,
          fieldSql,
          relBuilder
        )
      }

    }

    /**
     * Duplicated dimension columns are needed in exactly the dialects where array aggregates are
     * rewritten.
     */
    private fun dialectRequiresDupDimSqlGroupingWorkaround(htDialect: HTDialect) =
      dialectShouldRewriteArrayAggsForDimMeas(htDialect)

    /**
     * Adds helper dimension columns to the input before the base pipeline runs. Filtered measures
     * get a CASE column, and measures needing a duplicate get a copy of their dimension column.
     */
    override fun doGroupAggregate(
      relNode: RelNode,
      relBuilder: RelBuilder,
      fieldSql: FieldMap
    ): RelNode {
      // filtered dimensionalized measures and ones needing a duplicated dimension get extra
      // dimension columns projected before aggregating
      val aggFieldPosses = fieldSql.request.aggregateFields.map { fieldSql.lookupField(it) }
      val dimAggsWithFilters = aggFieldPosses.filter { it.lookmlField.dimensionalizedMeasure?.filters?.isNotEmpty() ?: false}
      val dimAggsWithDupDims = aggFieldPosses.filter {
        it.lookmlField.dimensionalizedMeasure != null && requiresDuplicateDimension(
          it.lookmlField.dimensionalizedMeasure,
          fieldSql
        )
      }

      // When no measure needs a helper column, the input passes through untouched.
      val withNeededProjectsRelNode = if (dimAggsWithFilters.isEmpty() && dimAggsWithDupDims.isEmpty()) {
        relNode
      } else {
        relBuilder.push(relNode)
        // the dimension where the measure's filters hold, NULL otherwise
        val filterFields = dimAggsWithFilters.map { aggFieldPos ->
          val dimMeas = aggFieldPos.lookmlField.dimensionalizedMeasure!!
          // Produces CASE WHEN the measure's filters hold THEN the dimension ELSE NULL. A row that
          // fails the filters therefore falls into a NULL dimension bucket.
          val filtersRex = dimMeasFiltersRex(dimMeas, fieldSql, relBuilder)
          relBuilder.call(
            SqlStdOperatorTable.CASE, filtersRex,
            relBuilder.field(fieldSql.fieldOrdinal(dimMeas.dimension)),
            relBuilder.literal(null)
          )
        }

        // add all duplicated dims
        val dupFields = dimAggsWithDupDims.mapIndexed { idx, aggFieldPos ->
          val dimensionalizedMeasure = aggFieldPos.lookmlField.dimensionalizedMeasure!!
          val field = relBuilder.field(fieldSql.fieldOrdinal(dimensionalizedMeasure.dimension))
          // This applies when the dialect keeps native grouping sets. The templated function gives
          // each copy a distinct expression, COALESCE(dim, NULL + idx), built from its index.
          if (!dialectShouldRewriteGroupingSetsForDimMeas(fieldSql.htDialect, fieldSql.request, fieldSql)) {
            // make each duplicate a distinct expression so it is not merged with the original column
            val makeMeDifferentOp = Calcite.TemplatedSqlAsFunctionOperator(
              field.type.sqlTypeName, "COALESCE(\${0}, NULL + $idx)"
            )
            relBuilder.call(makeMeDifferentOp, field)
          } else {
            field
          }

        }
        // Every input column is kept under its original name, and the helper columns are appended
        // after them. The existing fieldSql ordinals therefore stay valid, and the helpers are
        // reached by name.
        relBuilder.project(
          relBuilder.fields().plus(filterFields).plus(dupFields),
          relNode.rowType.fieldNames
            .plus(dimAggsWithFilters.map { nameForDimensionInDimMeas(fieldSql, it) })
            .plus(dimAggsWithDupDims.map { nameForDimensionInDimMeas(fieldSql, it) })
        )
        // build() pops the projected node, because the base doGroupAggregate pushes its input
        // itself.
        relBuilder.build()
      }
      return super.doGroupAggregate(withNeededProjectsRelNode, relBuilder, fieldSql)
    }

    /**
     * Filtered measures never get a duplicate, because their filter column already gives them a
     * separate dimension column.
     */
    private fun requiresDuplicateDimension(
      dimMeas: DimensionalizedMeasure,
      fieldSql: FieldMap
    ): Boolean {
      // A duplicate is also needed when the measure's dimension is itself one of the request's
      // grouped fields.
      return dimMeas.filters.isEmpty() &&
        ((fieldSql.needsDuplicateDimensions(dimMeas)
          && dialectRequiresDupDimSqlGroupingWorkaround(fieldSql.htDialect))
          // the dimension is also grouped on directly
          || (fieldSql.request.groupedFields.contains(dimMeas.dimension)))
    }

    /**
     * Appends one projection per dimensionalized measure, GROUPING(group fields, dimension) AS
     * grouping_<hash>. The filtered-null check, the MIN and MAX calls and the alternate filter
     * condition all read this column by name.
     */
    override fun aggregateFields(
      aggFieldFilters: List<String>,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    ): AggregateFieldsResult {
      val (aggs, requiresReagg, projects) = super.aggregateFields(aggFieldFilters, fieldSql, relBuilder)
      // add the grouping indicator projections for the dimensionalized measures
      val dimensionalizedMeasures = fieldSql.request.aggregateFields.map {
        fieldSql.lookupField(it)
      }.filter {
        it.isDimensionalizedMeasure
      }

      val augmentedProjects =
        projects.plus(dimensionalizedMeasures.map {
          groupingNameForAgg(it) to Calcite.RexCallTemplate.makeCall(
            AS,
            rexForGrouping(fieldSql, it),
            relBuilder.literal(groupingNameForAgg(it))
          )
        })

      return AggregateFieldsResult(
        aggs,
        requiresReagg,
        augmentedProjects
      )
    }

    /**
     * The dimension comes after the group fields, so it sets the lowest GROUPING bit. distinct
     * drops the dimension when its name already appears among the group select aliases.
     */
    private fun rexForGrouping(fieldSql: FieldMap, dimMeas: FieldInPlace): Calcite.ResolvableRexTemplate {
      val nameForDim = nameForDimensionInDimMeas(fieldSql, dimMeas)
      val allFieldsGroupedForThisMeasure = fieldSql.request.fieldsToGroup.map {
        fieldSql.lookupField(it).selectAs
      }.plus(nameForDim).distinct()
      val groupingIdOp = groupingOp(fieldSql.htDialect)
      return Calcite.RexCallTemplate.makeCall(
        groupingIdOp,
        *allFieldsGroupedForThisMeasure.toTypedArray()
      )
    }

    /**
     * The name depends only on the select alias, so every step that computes it for the same
     * measure gets the same column.
     */
    internal fun groupingNameForAgg(aggPos: FieldInPlace) =
      "grouping_" + DigestUtils.md5Hex(aggPos.selectAs).take(12)

    /**
     * Example: group field a at ordinal 0 and measures with dimensions at ordinals 5 and 6 give
     * sets [{0,5},{0,6},{0}] and the key {0,5,6}. With subtotals, each subtotal set is extended in
     * the same way.
     */
    private fun makeGroupSetsToIncludeDimensionalizedMeasures(
      request: Request,
      fieldSql: FieldMap,
      relBuilder: RelBuilder
    ): Pair<ImmutableBitSet, RelBuilder.GroupKey> {
      val allGroupingBitSets = groupKeyBitSets(fieldSql, request.fieldsToGroup).second
      val dimensionalizedMeasures = request.aggregateFields.map {
        fieldSql.lookupField(it)
      }.filter {
        it.lookmlField.dimensionalizedMeasure != null
      }
      // each grouping set plus, per dimensionalized measure, that set extended by the measure's dimension
      val groupingSetBitSets =
        allGroupingBitSets.flatMap { topLevelGroupingBitSet ->
          dimensionalizedMeasures.map {
            val nameForDim = nameForDimensionInDimMeas(fieldSql, it)
            val ourOrdinal = relBuilder.field(nameForDim).index
            // ImmutableBitSet.set returns a new set, so each measure extends its own copy of the
            // grouping set.
            topLevelGroupingBitSet.set(ourOrdinal)
          }.plusElement(topLevelGroupingBitSet)
        }
      val allGroupingBits = groupingSetBitSets.reduce { a, b -> a.union(b) }
      val groupKey = relBuilder.groupKey(allGroupingBits, groupingSetBitSets)
      return allGroupingBits to groupKey
    }

    /*
    the secondary names that also need project duplication in dimensional aggs and the dimension
    groups in the real agg
     */
    internal fun nameForDimensionInDimMeas(fieldSql: FieldMap, dimMeasFieldPos: FieldInPlace): String =
      dimMeasFieldPos.lookmlField.dimensionalizedMeasure!!.let { dimMeas ->
        when {
          // This name must match the name of the helper column that doGroupAggregate appended for
          // the same measure. Filtered measures get "filters_", duplicates get "dim_", and others
          // use the dimension's own alias.
          dimMeas.filters.isNotEmpty() -> "filters_" + DigestUtils.md5Hex(dimMeasFieldPos.selectAs).take(12)
          requiresDuplicateDimension(dimMeas, fieldSql) -> "dim_" + DigestUtils.md5Hex(dimMeasFieldPos.selectAs).take(12)
          else -> fieldSql.lookupField(dimMeas.dimension).selectAs
        }
      }

    /**
     * For each main grouping value, builds array aggregates of the dimension keys and of the
     * measure values. A projection then renders them as a JSON-like string, {"keys": ...,
     * "values": ...}.
     */
    override fun toDimensionalizedReAggregate(
      fieldSql: FieldMap,
      relBuilder: RelBuilder,
      aggFieldInPlace: FieldInPlace
    ): Pair<List<Pair<String, RelBuilder.AggCall>>, Calcite.ResolvableRexTemplate> {
      val dimMeasureDef = aggFieldInPlace.lookmlField.dimensionalizedMeasure!!

      // The full grouping is always included, so this list is never empty and the last() call
      // below has an element.
      val groupingSetValsForMainGrouping = groupingIdsForFieldSubsets(fieldSql.request, fieldSql.request.fieldsToGroup)

      // array aggregate of the given column under the given name, limited to rows of the given
      // main grouping with the measure's dimension grouped (the dimension is the lowest bit)
      val makeArrayAgg = ArrayAggBuilder(relBuilder, aggFieldInPlace, dimMeasureDef, fieldSql)

      // per main grouping value: the key and value array aggregates, and a CASE branch
      // that renders them as a json object
      val allAggs = arrayListOf<Pair<String, RelBuilder.AggCall>>()
      val allCaseArgs = arrayListOf<Any>()
      val groupingIdOp = groupingOp(fieldSql.htDialect)
      val fieldsToGroupSelectAs: List<String> = fieldSql.request.fieldsToGroup.map {
        fieldSql.lookupField(it).selectAs
      }
      val mainGroupingCall = Calcite.RexCallTemplate.makeCall(
        groupingIdOp,
        *fieldsToGroupSelectAs.toTypedArray()
      )
      groupingSetValsForMainGrouping.forEach { groupingId ->
        // keys
        val dimByFieldRex = relBuilder.field(nameForDimensionInDimMeas(fieldSql, aggFieldInPlace))
        // Names carry the grouping value, so each grouping level gets its own pair of array
        // columns.
        val dimAggCallName = "key_agg_" + DigestUtils.md5Hex(aggFieldInPlace.selectAs).take(12) + "_" + groupingId
        val dimAggCall = makeArrayAgg(dimAggCallName, dimByFieldRex, groupingId)
        allAggs.add(dimAggCallName to dimAggCall)
        // values
        val aggAggCallName = "agg_agg_" + DigestUtils.md5Hex(aggFieldInPlace.selectAs).take(12) + "_" + groupingId
        val aggFieldRex = relBuilder.field(aggFieldInPlace.selectAs)
        val aggAggCall = makeArrayAgg(aggAggCallName, aggFieldRex, groupingId)
        allAggs.add(aggAggCallName to aggAggCall)
        // construct {"keys": [key], "values": [value]} as a concatenated json string
        val transformToJsonArray = { selectAsColName: String ->
          makeCall(toJsonOp(fieldSql.htDialect), selectAsColName)
        }
        val keysRex = transformToJsonArray(dimAggCallName)
        val valuesRex = transformToJsonArray(aggAggCallName)
        // The string is built with nested CONCAT calls: the literal prefix, the keys JSON, the
        // values label, the values JSON and a closing brace.
        val previousMakeCallTemplate = makeCall(
          CONCAT,
          relBuilder.literal("{\"keys\": "),
          makeCall(
            CONCAT, keysRex,
            makeCall(
              CONCAT,
              relBuilder.literal(", \"values\": "),
              makeCall(
                CONCAT, valuesRex,
                relBuilder.literal("}")
              )
            )
          )
        )
        val equalityCondition = makeCall(
          EQUALS,
          mainGroupingCall,
          relBuilder.literal(groupingId)
        )
        allCaseArgs.add(equalityCondition)
        allCaseArgs.add(previousMakeCallTemplate)
      }
      // With subtotals there are several grouping values, so a CASE picks the string for the row's
      // grouping and yields an empty string otherwise. With a single value, the string template is
      // used directly.
      val template =  if (groupingSetValsForMainGrouping.size > 1) {
        makeCall(CASE, *(allCaseArgs.plus(relBuilder.literal("")).toTypedArray()))
      } else {
        allCaseArgs.last() as Calcite.RexCallTemplate
      }
      // Returns the two array aggregates per grouping value, then the projection that replaces the
      // measure's column.
      return Pair(allAggs, template)
    }
  }
}
