/*
 * Rewrites a Project over an Aggregate whose projections slice or JSON-encode ArrayAgg results, so
 * the plan fits the configured HTDialect. apply first rewrites the projections and records each
 * slice's limit under the aggregate output index it reads. It then adds window columns to the
 * aggregate input that rank or number rows per group. It sorts or wraps that input, filters out
 * rows past each limit, rebuilds the aggregate (as LISTAGG for the listagg result style) and
 * re-projects the rewritten expressions. Every step works on one shared RelBuilder stack and
 * builds on the node the previous step left on top, so the order of the steps is fixed.
 */
package com.valdavio.algebra.plan

import com.google.common.collect.ImmutableList
import com.valdavio.algebra.Calcite
import com.valdavio.dialects.HTDialect
import java.math.BigDecimal
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.AggregateCall
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexFieldCollation
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.rex.RexWindowBounds
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWindow
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.RelBuilder

/**
 * Planner rule that passes each matched Project/Aggregate pair to apply with no filter, and
 * registers the result as an equivalent only when apply returns one.
 */
class GeneralizeArraySlicesAndArrayAggsProjectAggregateRule(c: GeneralizeArrayAggConfig) : RelRule<GeneralizeArrayAggConfig>(
  c
) {

  /**
   * Read once from the config at construction, so every match uses this dialect.
   */
  private val htDialect: HTDialect = c.htDialect()

  override fun onMatch(call: RelOptRuleCall) {
    val project = call.rel<LogicalProject>(0)
    val agg = call.rel<LogicalAggregate>(1)
    val builder = call.builder()

    // A null result leaves the matched pattern unchanged.
    val reMade = Companion.apply(builder, project, agg, null, htDialect)
    if (reMade != null) {
      call.transformTo(reMade)
    }
  }

  /**
   * Thrown from inside the projection shuttle to abandon the whole rewrite; apply catches it and
   * returns null.
   */
  private class CannotGeneralizeArraySlice : Exception()

  companion object {
    /**
     * Matches any Project whose single input is an Aggregate, whatever that aggregate's own inputs
     * are.
     */
    private val PROJ_AGG = RelRule.Config.EMPTY.withOperandSupplier { b0: RelRule.OperandBuilder ->
      b0.operand(Project::class.java).oneInput { b1: RelRule.OperandBuilder ->
        b1.operand(Aggregate::class.java).anyInputs()
      }
    }.`as`(GeneralizeArrayAggConfig::class.java)

    /**
     * Builds the rule from a config that reports the given dialect and creates the rule instance
     * from itself.
     */
    fun rule(htDialect: HTDialect): GeneralizeArraySlicesAndArrayAggsProjectAggregateRule {
      return object : ConfigDelegator(PROJ_AGG, "GeneralizeArraySlicesAndArrayAggsProjectAggregateRule") {
        override fun toRule(): GeneralizeArraySlicesAndArrayAggsProjectAggregateRule =
          GeneralizeArraySlicesAndArrayAggsProjectAggregateRule(this)

        override fun htDialect(): HTDialect = htDialect
      }.toRule()
    }

    fun apply(relBuilder: RelBuilder, project: LogicalProject, agg: LogicalAggregate, filter: LogicalFilter?, htDialect: HTDialect): RelNode? {
      // Keys are aggregate output indexes, and group fields come first: with 2 group keys, an
      // ArrayAgg at call position 1 is keyed 3, which is the RexInputRef index a projection above
      // it uses.
      val arrayAggsByIndex = agg.aggCallList
        .mapIndexedNotNull { index, aggregateCall ->
          if (aggregateCall.aggregation is Calcite.ArrayAgg) {
            (index + agg.groupCount) to aggregateCall
          } else null
        }
        .toMap()

      val needsListAgg = htDialect.turtleDbResultStyle() == "listagg"

      // The aggregate's input is the base that handleLimitsAndSorts extends and rebuildAggregate
      // aggregates over.
      relBuilder.push(agg.input)

      val fixedProjects: List<RexNode>
      val changedAnyProjects: Boolean
      val aggCallIndexesToLimits: MutableMap<Int, RexNode>
      // Any slice that cannot be mapped onto an ArrayAgg aborts the rewrite before the aggregate
      // is rebuilt.
      try {
        val triple = transformProjects(project, arrayAggsByIndex, needsListAgg, relBuilder)
        fixedProjects = triple.first
        changedAnyProjects = triple.second
        aggCallIndexesToLimits = triple.third
      } catch (e: CannotGeneralizeArraySlice) {
        return null
      }

      handleLimitsAndSorts(arrayAggsByIndex, agg, relBuilder, htDialect, aggCallIndexesToLimits)

      rebuildAggregate(relBuilder, agg, needsListAgg, htDialect)

      if (filter != null) {
        relBuilder.filter(filter.condition)
      }

      if (!changedAnyProjects) {
        // without a slice or to-json in the projection, only rebuild when some array agg has an order by
        when {
          htDialect.turtleDbResultStyle() == "listagg" -> {
            if (arrayAggsByIndex.isEmpty()) {
              return null
            }
            val firstHasOrderBy = arrayAggsByIndex.values.any { Calcite.ArrayAgg.hasOrderBy(it) }
            if (!firstHasOrderBy) {
              return null
            }
          }
          // Athena gets the same check, because its rebuilt ArrayAgg drops the order argument and
          // relies on the sort added in handleLimitsAndSorts.
          htDialect.dialectName() == "athena" -> {
            if (arrayAggsByIndex.isEmpty()) {
              return null
            }

            // do we have an order by that we need to care about?
            val firstHasOrderBy = arrayAggsByIndex.values.any { Calcite.ArrayAgg.hasOrderBy(it) }
            if (!firstHasOrderBy) {
              return null
            }
          }
          else -> return null
        }
      }
      // The rewritten projections still carry types from the old aggregate, such as ARRAY where
      // LISTAGG now yields VARCHAR, so each reference is rebuilt from the new top node to take its
      // current type.
      val makeSureTypesRemap = object : RexShuttle() {
        override fun visitInputRef(inputRef: RexInputRef): RexNode {
          // re-resolve the reference against the rebuilt input so its type matches
          return relBuilder.field(inputRef.index)
        }
      }
      val nowWithFinickyTypesFixed = fixedProjects.map { it.accept(makeSureTypesRemap) }
      val rowType = project.rowType
      // Field names come from the matched project, so the replacement keeps its names; false lets
      // RelBuilder skip an identity projection.
      relBuilder.project(nowWithFinickyTypesFixed, rowType.fieldNames, false)

      return relBuilder.build()
    }

    /**
     * Aggregates the node on top of the builder with the same group sets and one call per original
     * call, in the same order, so output indexes stay as apply recorded them.
     */
    private fun rebuildAggregate(
      relBuilder: RelBuilder,
      agg: LogicalAggregate,
      needsListAgg: Boolean,
      htDialect: HTDialect
    ) {
      val groupSet = agg.groupSet
      val groupSets = agg.groupSets
      val map = relBuilder.groupKey(groupSet, groupSets.toList())
      val calls = agg.aggCallList.map { aggregateCall ->
        val aggregation = aggregateCall.aggregation
        when (aggregation) {
          is Calcite.ArrayAgg -> {
            if (needsListAgg) {
              val argList = aggregateCall.argList
              // LISTAGG joins the values cast to VARCHAR with a "," separator; values a and b give
              // a","b, which the to-JSON rewrite wraps into ["a","b"].
              val args: MutableList<RexNode> = mutableListOf(
                relBuilder.cast(
                  relBuilder.field(argList.first().toInt()),
                  SqlTypeName.VARCHAR
                ),
                relBuilder.literal("\",\"")
              )

              if (Calcite.ArrayAgg.hasOrderBy(aggregateCall)) {
                // In the resort path the order key is the input's last column, where
                // handleLimitsAndSorts projected the overall rank, and not the ArrayAgg's own
                // order argument.
                if (htDialect.turtleRequiresResort()) {
                  // order by the last field of the current input
                  val peek = relBuilder.peek()
                  val rowType = peek.rowType
                  args.add(
                    relBuilder.field(rowType.fieldCount - 1)
                  )
                } else {
                  // Otherwise the ArrayAgg's second argument is its order key, marked descending
                  // when the aggregation says so.
                  var seg: RexNode = relBuilder.field(aggregateCall.argList[1].toInt())
                  if (aggregation.desc) {
                    seg = relBuilder.desc(seg)
                  }
                  args.add(seg)
                }
              }

              relBuilder.aggregateCall(SqlStdOperatorTable.LISTAGG, args)
            } else if (htDialect.dialectName() == "athena") {
              // keep only the first arg, dropping the order by arg
              cloneAggregateCallToAggCall(aggregateCall, relBuilder, listOf(aggregateCall.argList.first()))
            } else {
              // Other dialects keep the ArrayAgg call as it was.
              cloneAggregateCallToAggCall(aggregateCall, relBuilder, null)
            }
          }
          else -> {
            cloneAggregateCallToAggCall(aggregateCall, relBuilder, null)
          }
        }
      }

      relBuilder.aggregate(map, calls)
    }

    /**
     * Runs a shuttle over every projection. It returns the rewritten list, whether any slice or
     * to-JSON call was replaced, and each sliced ArrayAgg's limit expression keyed by its output
     * index.
     */
    private fun transformProjects(
      project: LogicalProject,
      arrayAggsByIndex: Map<Int, AggregateCall>,
      needsListAgg: Boolean,
      relBuilder: RelBuilder
    ): Triple<List<RexNode>, Boolean, MutableMap<Int, RexNode>> {
      var changedAnyProjects = false
      val aggCallIndexesToLimits = mutableMapOf<Int, RexNode>()
      val projectTransformer = object : RexShuttle() {
        override fun visitCall(call: RexCall): RexNode {
          // we are looking for slice(arrayAggRef, 0 or 1, limit)
          val firstOp = call.operands.firstOrNull()
          return when {
            call.op is Calcite.ArraySlice -> {
              // A slice can only be rewritten when its array is a direct reference to an ArrayAgg
              // output; any other operand aborts.
              val ref = (firstOp as? RexInputRef) ?: throw CannotGeneralizeArraySlice()
              if (!arrayAggsByIndex.containsKey(ref.index)) {
                throw CannotGeneralizeArraySlice()
              }

              // The start must be the literal 0 or 1; slice($3, 1, 5) over an ArrayAgg at $3
              // becomes plain $3 and records limit 5 for index 3, which later keeps rows numbered
              // 1 to 5.
              val literal = call.operands[1] as RexLiteral

              val value = literal.getValueAs(BigDecimal::class.java)
              if (value == null || (value.compareTo(BigDecimal.ZERO) != 0 && value.compareTo(BigDecimal.ONE) != 0)) {
                throw CannotGeneralizeArraySlice()
              }
              // If the same ArrayAgg is sliced twice, the later limit replaces the earlier one.
              aggCallIndexesToLimits[ref.index] = call.operands[2]

              changedAnyProjects = true
              ref.accept(this)
            }
            // Only rewritten for the listagg style, where the aggregate yields a VARCHAR instead
            // of an array.
            needsListAgg && call.op is Calcite.ToJsonOperator -> {
              if (firstOp != null && firstOp.type.sqlTypeName == SqlTypeName.ARRAY) {
                // Visiting the operand first lets to_json(slice(...)) reduce to the bare
                // reference.
                val maybeAggRef = firstOp.accept(this)
                if (maybeAggRef !is RexInputRef)
                  throw CannotGeneralizeArraySlice()

                // the listagg result is a varchar, wrap it into a json array
                val newInput = RexInputRef(maybeAggRef.index, relBuilder.typeFactory.createSqlType(SqlTypeName.VARCHAR))

                changedAnyProjects = true
                relBuilder.call(
                  SqlStdOperatorTable.CONCAT,
                  relBuilder.literal("[\""),
                  relBuilder.call(
                    SqlStdOperatorTable.CONCAT,
                    newInput,
                    relBuilder.literal("\"]")
                  )
                )
              } else {
                super.visitCall(call)
              }
            }
            else -> super.visitCall(call)
          }
        }
      }
      val list = project.projects.map { it.accept(projectTransformer) }
      return Triple(list, changedAnyProjects, aggCallIndexesToLimits)
    }

    /**
     * Appends window columns to the aggregate input and records which columns to order by. It then
     * sorts or wraps the input and filters it by row number for every sliced ArrayAgg.
     */
    private fun handleLimitsAndSorts(
      arrayAggsByIndex: Map<Int, AggregateCall>,
      agg: LogicalAggregate,
      relBuilder: RelBuilder,
      htDialect: HTDialect,
      aggCallIndexesToLimits: MutableMap<Int, RexNode>
    ) {
      val windowProjects = mutableListOf<RexNode>()

      val rowNumFilterLimitClauseMakers = mutableListOf<() -> RexNode>()
      // sort fields for the rows going into the aggregate;
      // limits become filters on row numbers
      val fieldsToSortBy = mutableListOf<Int>()
      for ((idx, aggCall) in arrayAggsByIndex) {
        // Partitioning by the group keys numbers rows separately within each future group.
        val partitions = agg.groupSet.map { relBuilder.field(it) }

        val aggregation = aggCall.aggregation as Calcite.ArrayAgg
        val isDesc = aggregation.desc

        val sortRex: RexNode
        if (Calcite.ArrayAgg.hasOrderBy(aggCall)) {
          sortRex = relBuilder.field(aggCall.argList[1].toInt())
        } else {
          // Without an order argument, the first non-group input field serves as the order key.
          val normalSortTarget = relBuilder.fields().filterIndexed { index, _ -> index !in agg.groupSet }.first()
          sortRex = normalSortTarget
        }

        // Resort dialects use RANK and add each distinct ranking only once. Its column index is
        // the input field count plus the number of window columns already queued: 4 input fields
        // and one queued column give index 5.
        if (htDialect.turtleRequiresResort()) {
          val rankOver = makeRankOver(relBuilder, partitions, listOf(sortRex to isDesc), htDialect = htDialect)
          if (rankOver !in windowProjects) {
            fieldsToSortBy.add(agg.input.rowType.fieldCount + windowProjects.size)
            windowProjects.add(rankOver)
          }
        } else {
          // Otherwise every ArrayAgg gets its own ROW_NUMBER column, even one identical to
          // another's.
          fieldsToSortBy.add(agg.input.rowType.fieldCount + windowProjects.size)
          windowProjects.add(
            makeRankOver(relBuilder, partitions, listOf(sortRex to isDesc), SqlStdOperatorTable.ROW_NUMBER, htDialect = htDialect)
          )
        }

        val limitRex = aggCallIndexesToLimits[idx]
        if (limitRex != null) {
          // RANK gives tied rows the same number, so in the resort path the limit is checked
          // against a separate ROW_NUMBER column.
          if (htDialect.turtleRequiresResort()) {
            windowProjects.add(
              makeRankOver(relBuilder, partitions, listOf(sortRex to isDesc), SqlStdOperatorTable.ROW_NUMBER, htDialect = htDialect)
            )
          }
          // The limit applies to the window column added last.
          val limitByFieldIndex = agg.input.rowType.fieldCount + windowProjects.size - 1
          // Kept as a closure so the field is resolved against the input as it stands after the
          // projection and reordering below; rows whose aggregated value is null are kept whatever
          // their number.
          rowNumFilterLimitClauseMakers.add {
            relBuilder.or(
              relBuilder.call(SqlStdOperatorTable.LESS_THAN_OR_EQUAL, relBuilder.field(limitByFieldIndex), limitRex),
              relBuilder.isNull(relBuilder.field(aggCall.argList[0].toInt()))
            )
          }
        }
      }
      // Existing fields stay first, so every index computed above points at its window column.
      relBuilder.project(relBuilder.fields() + windowProjects)

      val sortBy: List<RexNode>
      if (htDialect.turtleRequiresResort()) {
        // rank over all the sort fields so that there is a single column to sort by
        val rankOverAll = relBuilder.call(
          Calcite.FORCE_SUBQUERY, makeRankOver(relBuilder, listOf(), fieldsToSortBy.map { relBuilder.field(it) to false }, htDialect = htDialect)
        )

        // The ranked input is wrapped in a partition node before the overall rank is projected on
        // it; true forces that projection to be created.
        relBuilder.push(Calcite.RelPartition(relBuilder.build()))
        relBuilder.project(relBuilder.fields() + rankOverAll, listOf(), true)

        // sort by the rankOverAll field, the last one pushed
        val rowType = relBuilder.peek().rowType
        sortBy = listOf(
          relBuilder.field(rowType.fieldCount - 1)
        )
      } else {
        sortBy = relBuilder.fields(fieldsToSortBy)
      }
      // Athena orders rows by the sort columns before they reach the aggregate, while other
      // dialects get the input wrapped as a sub-query.
      if (htDialect.dialectName() == "athena") {
        relBuilder.sort(sortBy)
      } else {
        // wrap the current input in a sub-query
        relBuilder.push(Calcite.RelPartition(relBuilder.build()))
      }
      // RelBuilder combines the list with AND, so a row must be within every sliced ArrayAgg's
      // limit, or carry a null value for it.
      if (rowNumFilterLimitClauseMakers.isNotEmpty()) {
        relBuilder.filter(rowNumFilterLimitClauseMakers.map { function -> function() })
      }
    }

    /**
     * Rebuilds an AggregateCall as a RelBuilder call on the current top node, optionally with a
     * new argument list, keeping its distinct flag, filter column, approximation and null
     * handling.
     */
    private fun cloneAggregateCallToAggCall(
      aggregateCall: AggregateCall,
      relBuilder: RelBuilder,
      newArgList: List<Int>?
    ): RelBuilder.AggCall {
      var aggCall: RelBuilder.AggCall = if (newArgList != null) {
        relBuilder.aggregateCall(aggregateCall.aggregation, relBuilder.fields(newArgList))
      } else {
        relBuilder.aggregateCall(aggregateCall.aggregation, relBuilder.fields(aggregateCall.argList))
      }

      if (aggregateCall.isDistinct) {
        aggCall = aggCall.distinct()
      }
      if (aggregateCall.hasFilter()) {
        aggCall = aggCall.filter(relBuilder.field(aggregateCall.filterArg))
      }
      aggCall = aggCall.approximate(aggregateCall.isApproximate)
      aggCall = aggCall.ignoreNulls(aggregateCall.ignoreNulls())
      return aggCall
    }

    /**
     * Builds a BIGINT window call of rankFunc partitioned by the given keys; each pair is an order
     * key and whether it sorts descending.
     */
    private fun makeRankOver(
      relBuilder: RelBuilder,
      partitions: List<RexNode>,
      sortRexes: List<Pair<RexNode, Boolean>>,
      rankFunc: SqlAggFunction = SqlStdOperatorTable.RANK,
      htDialect: HTDialect
    ): RexNode {
      val sortCollations = sortRexes
        .map { (sortRex, desc) ->
          // always sort nulls last
          RexFieldCollation(
            sortRex,
            setOf(
              if (desc) {
                SqlKind.DESCENDING
              } else {
                null
              },
              SqlKind.NULLS_LAST
            )
              .filterNotNull()
              .toSet()
          )
        }

      val partitionsFinal: List<RexNode> = when (htDialect.dialectName()) {
        "bigquery_standard_sql" -> {
          // cast FLOAT, NULL and ANY partition keys to varchar
          partitions.map { rex ->
            when (rex.type.sqlTypeName) {
              SqlTypeName.FLOAT, SqlTypeName.NULL, SqlTypeName.ANY ->
                relBuilder.cast(rex, SqlTypeName.VARCHAR)
              else -> rex
            }
          }
        }
        else -> partitions
      }
      // The operand list is empty because the ranking functions read only the partition and order
      // keys; the frame spans the whole partition.
      return relBuilder
        .rexBuilder!!
        .makeOver(
          relBuilder
            .typeFactory!!
            .createSqlType(SqlTypeName.BIGINT),
          rankFunc,
          listOf(),
          partitionsFinal,
          ImmutableList.copyOf(sortCollations),
          RexWindowBounds.create(
            SqlWindow.createUnboundedPreceding(SqlParserPos.ZERO),
            null
          ),
          RexWindowBounds.create(
            SqlWindow.createUnboundedFollowing(SqlParserPos.ZERO),
            null
          ),
          false,
          true,
          false,
          false,
          false
        )
    }
  }
}
