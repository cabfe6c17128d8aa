/*
 * Rewrites the expressions of one Calcite projection so that date, yes/no and FIRST calls take
 * forms that can be aggregated and that the dialect accepts, and separately re-aggregates
 * projections that sit over aggregates using rollupable dates. normalize sends every projection
 * through normalizeProjects, which hands date calls to its local normalizeDateOp, yes/no calls to
 * normalizeYesNo, and each call result to normalizeLookerFirsts. Alongside the new expressions it
 * collects, per output column index, a function to apply to that column above the later
 * aggregation, restoring the wrapper or string form that was removed below it.
 * reAggForRollupableDates is an independent pass over a whole plan and shares only the operator
 * classes with the instance methods.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite.DateOperatorWithRollupability
import com.valdavio.algebra.Calcite.FIRST
import com.valdavio.algebra.Calcite.HLL_ACCUMULATE
import com.valdavio.algebra.Calcite.HLL_COMBINE
import com.valdavio.algebra.Calcite.InTzQryToDBOp
import com.valdavio.algebra.Calcite.TO_YES_NO
import com.valdavio.algebra.FieldMap
import com.valdavio.dialects.HTDialect
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.`fun`.SqlFloorFunction
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.type.SqlTypeFamily
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.ImmutableBitSet

/**
 * Each instance normalizes one projection; normalize pushes onto relBuilder and pops again with
 * build, so the builder's stack is left as it was found.
 */
class ProjectNormalizer(
    private val aProject: Project,
    val relBuilder: RelBuilder,
    private val htDialect: HTDialect
) {
  /**
   * Stays false until normalize runs and finds that the rewritten expressions differ from the
   * originals; callers read it to learn whether a new node was built.
   */
  var projectWorkDone = false

  fun normalize(
      transformDateSelectsToStrings: Boolean,
      convertLookeryDates: Boolean,
      forceDateTypeMatches: Boolean
  ): Pair<RelNode, MutableMap<Int, (RexNode) -> RexNode?>> {
    // Rewrite yes/no and date calls in the projections and collect the transforms that
    // have to be applied to those columns after aggregation.
    val (newProjects, indexesToTransformAbove) =
        normalizeProjects(
            aProject.projects,
            relBuilder,
            transformDateSelectsToStrings,
            convertLookeryDates,
            forceDateTypeMatches
        )

    // sameRexList compares membership only, so work is counted only when some expression appears
    // in one list but not in the other.
    projectWorkDone = !(this.sameRexList(aProject.projects, newProjects))

    return if (projectWorkDone) {
      // Rebuilds the projection over the same input with the original field names, so the output
      // keeps its names while its expressions change.
      relBuilder.push(aProject.input)
      relBuilder.project(newProjects, aProject.rowType.fieldNames)
      Pair(relBuilder.build(), indexesToTransformAbove)
    } else {
      // An unchanged projection comes back as the same node with an empty map, so callers have
      // nothing to apply above the aggregate.
      Pair(aProject, mutableMapOf())
    }
  }

  /**
   * Only direct operands are checked; a projection with a FLOOR call among them is left untouched
   * by normalizeProjects, including FIRST normalization.
   */
  private fun hasFloorOperand(operands: List<RexNode>): Boolean {
    return operands.any { it is RexCall && it.op is SqlFloorFunction }
  }

  private fun normalizeProjects(
      oldProjects: List<RexNode>,
      relBuilder: RelBuilder,
      transformDateSelectsToStrings: Boolean,
      convertLookeryDates: Boolean,
      forceDateTypeMatches: Boolean
  ): Pair<List<RexNode>, MutableMap<Int, (RexNode) -> RexNode?>> {
    // Keyed by output column index; each function takes the column's expression after aggregation
    // and returns the expression to project in its place.
    val indexesToTransformPostAgg = mutableMapOf<Int, (RexNode) -> RexNode?>()

    fun normalizeDateOp(
        callWithDateOp: RexCall,
        originalCall: RexCall,
        idx: Int,
        conversionFunc: ((RexNode) -> RexNode)? = null
    ): RexNode {
      // callWithDateOp is the date call itself, which for a timezone wrapper is the inner call;
      // its operator must be a DateOperatorWithRollupability or this cast throws.
      val dateOperator = callWithDateOp.op as DateOperatorWithRollupability
      // Three outcomes: a rollupable operator becomes a subselect over the first operand only; a
      // to-char select keeps its operands under the type-preserving operator, but only when both
      // string and type-match flags are on; anything else is unchanged.
      val transformed =
          if (dateOperator.canRollup(convertLookeryDates)) {
            dateOperator.rollupableSubselect(relBuilder, callWithDateOp.operands.first())
          } else if (dateOperator.isToCharSelect &&
              transformDateSelectsToStrings &&
              forceDateTypeMatches) {
            // The operands come from callWithDateOp. For a timezone-wrapped date call, these are the
            // inner call's operands, not the wrapper's.
            relBuilder.call(
                dateOperator.withTypesPreserved(),
                callWithDateOp.operands
            )
          } else {
            // pass the normalized call through
            callWithDateOp
          }

      // forReTransform receives the operator of the result, or null when the result is not a call
      // (an input ref or literal); what it returns is the operator used to turn the aggregated
      // value back into a string.
      val stringyingOp = dateOperator.forReTransform((transformed as? RexCall)?.op)
      // The timezone case registers a transform even when the date call was not rewritten, because
      // the wrapper is removed from the projection and must be reapplied.
      if (conversionFunc != null) {
        // Apply the conversion function after the agg, turning the result back into a string
        // when requested.
        indexesToTransformPostAgg[idx] = { rex ->
          val converted = conversionFunc(rex)
          if (transformDateSelectsToStrings) {
            relBuilder.call(stringyingOp, converted)
          } else {
            converted
          }
        }
      } else if (transformDateSelectsToStrings && transformed != callWithDateOp) {
        // The date call was rewritten, so re-apply the string producing operator after the agg.
        indexesToTransformPostAgg[idx] = { rex ->
          relBuilder.call(stringyingOp, rex)
        }
      }
      // This value replaces the whole projection; in the timezone case it is the inner call
      // without its wrapper.
      return transformed
    }

    return Pair(
        oldProjects
            .mapIndexed { idx, oldProject ->
              if (oldProject is RexCall && !hasFloorOperand(oldProject.operands)) {
                val op = oldProject.op
                // Null for a call with no operands, in which case only the plain date and yes/no
                // checks can match.
                val firstOperand = oldProject.operands.firstOrNull()

                // A timezone conversion wrapping a date operator: normalize the inner date
                // call and re-apply the wrapper to the value after the agg.
                val transformed =
                    if (op is InTzQryToDBOp &&
                        firstOperand is RexCall &&
                        firstOperand.op is DateOperatorWithRollupability) {
                      // The wrapper is rebuilt with the aggregated value as its first operand and
                      // its remaining operands unchanged, e.g. wrapper(date(x), tz) becomes
                      // date'(x) below the aggregate and wrapper(col, tz) above it.
                      normalizeDateOp(firstOperand, oldProject, idx) { rexAfterAgg ->
                        relBuilder.call(
                            oldProject.op,
                            listOf(rexAfterAgg).plus(oldProject.operands.drop(1))
                        )
                      }
                    } else if (op is DateOperatorWithRollupability) {
                      normalizeDateOp(oldProject, oldProject, idx)
                    } else if (op == TO_YES_NO) {
                      // Convert to_yes_no to the form the dialect supports
                      val fixedUpYesNo =
                          normalizeYesNo(
                              oldProject,
                              relBuilder,
                              htDialect
                          )
                      // The original TO_YES_NO is reapplied above the aggregate only when strings
                      // are requested and the call was actually rewritten.
                      if (transformDateSelectsToStrings && fixedUpYesNo != oldProject
                      ) {
                        indexesToTransformPostAgg[idx] = {
                          relBuilder.call(op, it)
                        }
                      }
                      fixedUpYesNo
                    } else {
                      oldProject
                    }

                // Runs on every call projection after the cases above, including those that
                // matched none of them.
                normalizeLookerFirsts(transformed, relBuilder, htDialect)
              } else {
                // Input refs, literals and calls with a FLOOR operand pass through unchanged.
                oldProject
              }
            }
        ,
        indexesToTransformPostAgg
    )
  }

  private fun sameRexList(a: List<RexNode>, b: List<RexNode>): Boolean {
    // True when every element of each list is found in the other by equals; order and repeat
    // counts are not compared, so the same expressions reordered count as the same list.
    return a.containsAll(b) && b.containsAll(a)
  }

  companion object {

    private fun normalizeYesNo(
        yesNoCall: RexCall,
        relBuilder: RelBuilder,
        htDialect: HTDialect
    ): RexNode {
      // to_yes_no(yn_col) becomes a boolean where the dialect supports booleans, otherwise
      // a 1/0 value unless the column is already numeric.
      return if (htDialect.supportsBooleans()) {
        FieldMap.turnAsIsToBoolean(yesNoCall.operands.first(), relBuilder)
      } else {
        val fieldType = yesNoCall.operands.first().type
        // For a non-numeric operand, CASE uses it as the WHEN condition and yields 1 when it
        // holds, else 0; a numeric operand keeps the original call.
        if (fieldType.sqlTypeName.family != SqlTypeFamily.NUMERIC) {
          // The column is not numeric, map it to 1/0
          relBuilder.call(
              SqlStdOperatorTable.CASE,
              yesNoCall.operands.first(),
              relBuilder.literal(1),
              relBuilder.literal(0)
          )
        } else {
          yesNoCall
        }
      }
    }

    fun reAggForRollupableDates(rel: RelNode, relBuilder: RelBuilder): RelNode {
      // Re-aggregate projects over aggregates that use rollupable date operators.
      return rel.accept(
          object : RelShuttleImpl() {

            // Only top-level projection calls are checked; a rollupable date call nested inside
            // another call does not trigger re-aggregation.
            private fun requiresReagg(exprs: List<RexNode>): Boolean {
              return exprs.any {
                it is RexCall &&
                    it.op is DateOperatorWithRollupability &&
                    (it.op as DateOperatorWithRollupability).requiresReagg()
              }
            }

            override fun visit(project: LogicalProject): RelNode {
              val input = project.input
              return if (input is LogicalAggregate &&
                  requiresReagg(project.projects) &&
                  AggregateProjectReaggregateRule.canReAgg(input)) {
                val agg = input
                relBuilder.push(agg)
                // Output fields left after removing one per aggregate call; e.g. a 5-column
                // projection over an aggregate with 2 calls gives 3.
                val nGroupFields = project.rowType.fieldCount - agg.aggCallList.size
                // The first groupCount projections are kept unconditionally; later ones are kept
                // when every input ref they contain points below groupCount, so an expression with
                // no refs at all is kept too.
                val nonAggProjects =
                    project.projects.mapIndexedNotNull { index, projectRex ->
                      if (index < agg.groupCount) {
                        projectRex
                      } else {
                        // Keep the expression only if it refers to group fields alone
                        val shuttle =
                            object : RexShuttle() {
                              var flag = true

                              override fun visitInputRef(inputRef: RexInputRef): RexNode {
                                if (inputRef.index >= agg.groupCount) {
                                  // Any ref to an aggregate output column marks the expression as
                                  // reading aggregate results.
                                  flag = false
                                }
                                return inputRef
                              }
                            }
                        projectRex.accept(shuttle)
                        if (shuttle.flag) {
                          projectRex
                        } else {
                          null
                        }
                      }
                    }
                // minus drops every occurrence of each kept expression, leaving those that read
                // aggregate results.
                val aggRefsToProject = project.projects.minus(nonAggProjects)

                // Group-only expressions go first and aggregate-reading ones last, so the next
                // aggregate can group by a leading range of columns.
                relBuilder.project(nonAggProjects.plus(aggRefsToProject))
                // Groups on columns 0 up to the kept count; e.g. 3 kept expressions group on {0,
                // 1, 2}.
                val groupSetKey = relBuilder.groupKey(ImmutableBitSet.of(nonAggProjects.indices))
                // Each trailing field is re-aggregated with the function of the original aggregate
                // call at the same position: partial counts must be summed and HLL sketches
                // combined, while other functions are reapplied unchanged.
                val newAggCalls =
                    relBuilder.fields().takeLast(aggRefsToProject.size).mapIndexed { index, rexField ->
                      val outAggFunction =
                          when (agg.aggCallList[index].aggregation) {
                            SqlStdOperatorTable.COUNT -> SqlStdOperatorTable.SUM0
                            HLL_ACCUMULATE -> HLL_COMBINE
                            else -> agg.aggCallList[index].aggregation
                          }
                      relBuilder.aggregateCall(outAggFunction, rexField)
                    }
                relBuilder.aggregate(groupSetKey, newAggCalls)

                val cleanedUpProject =
                    project.projects.mapIndexed { idx, rex ->
                      if (aggRefsToProject.contains(rex)) {
                        rex.accept(
                            object : RexShuttle() {
                              override fun visitInputRef(inputRef: RexInputRef): RexNode {
                                // Shifts refs from the old aggregate's layout to the new one: with
                                // groupCount 2 and nGroupFields 3, a ref to old field 2 becomes
                                // field 2 + 3 - 2 = 3.
                                return relBuilder.field(inputRef.index + nGroupFields - agg.groupCount)
                              }
                            }
                        )
                      } else {
                        // Every other projection becomes a plain ref to its group key position in
                        // the new aggregate's output.
                        relBuilder.rexBuilder.makeInputRef(rex.type, nonAggProjects.indexOf(rex))
                      }
                    }
                relBuilder.project(cleanedUpProject)
                relBuilder.rename(project.rowType.fieldNames)

                val result = relBuilder.build()
                // The rebuilt plan must yield exactly the original row type, names and types
                // included; otherwise the rewrite is refused rather than returning a different
                // shape.
                if (result.rowType != project.rowType) {
                  throw AssertionError("Unable to reaggregate for a rollup materialization.")
                }
                result
              } else {
                // The default visit recurses into the children, so projections deeper in the tree
                // are still checked.
                super.visit(project)
              }
            }
          }
      )
    }

    /**
     * The FIRST agg function needs extra normalization logic: its arguments 1..n are normalized
     * here, the first argument is kept as is.
     */
    private fun normalizeLookerFirsts(
        rexNode: RexNode,
        relBuilder: RelBuilder,
        htDialect: HTDialect
    ): RexNode {
      return rexNode.accept(
          object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
              // Only FIRST calls get their trailing arguments rewritten, and their first argument
              // is kept; other calls are descended into so that nested FIRST calls are found.
              return if (call.op == FIRST) {
                val restOfArgsNormalized =
                    call.operands.subList(1, call.operands.size).map { item ->
                      item.accept(
                          object : RexShuttle() {
                            override fun visitCall(call: RexCall): RexNode {
                              val op = call.op
                              // A timezone wrapper around a call is dropped and only its first
                              // operand is normalized; the wrapper's other operands are not kept.
                              if (op is InTzQryToDBOp) {
                                val firstOp = call.operands.first()
                                if (firstOp is RexCall) {
                                  return visitCall(firstOp)
                                }
                              }
                              val transformedCall: RexNode =
                                  if (op is DateOperatorWithRollupability) {
                                    // Called with false regardless of the convertLookeryDates flag
                                    // used for top-level projections; a date call that cannot roll
                                    // up is replaced by a null literal.
                                    if (op.canRollup(false)) {
                                      op.rollupableSubselect(relBuilder, call.operands.first())
                                    } else {
                                      relBuilder.literal(null)
                                    }
                                  } else if (op == TO_YES_NO) {
                                    normalizeYesNo(
                                        call,
                                        relBuilder,
                                        htDialect
                                    )
                                  } else {
                                    call
                                  }
                              // The shuttle then descends into the operands of the rewritten call,
                              // so nested date, yes/no and wrapper calls are rewritten too;
                              // non-call results go through apply.
                              return if (transformedCall is RexCall) {
                                super.visitCall(transformedCall)
                              } else {
                                super.apply(transformedCall)
                              }
                            }
                          }
                      )
                    }
                // A FIRST with a single argument is rebuilt with only that argument, since the
                // normalized rest is empty.
                relBuilder.call(call.op, listOf(call.operands.first()).plus(restOfArgsNormalized))
              } else {
                super.visitCall(call)
              }
            }
          }
      )
    }
  }
}
