package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite
import com.valdavio.algebra.LookerConfigs
import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.JoinRelType
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.tools.RelBuilderFactory
import org.apache.calcite.util.ImmutableBeans
import org.apache.calcite.util.ImmutableBitSet
import org.apache.calcite.util.mapping.MappingType
import org.apache.calcite.util.mapping.Mappings

/**
 * Rewrites a Project over an Aggregate with several grouping sets into an aggregate with a single grouping.
 *
 * The aggregate input is cross-joined with one numbered row (`groupingVal`) per grouping set,
 * grouping keys that are not part of a set are replaced by NULL for that set's rows,
 * and `groupingVal` is added to the group key.
 * GROUPING() / GROUPING_ID() calls in the project are then computed from `groupingVal`.
 *
 * Aggregates that cannot be parsed make the rewrite fail with [CouldNotRewriteGroupingSets].
 */
open class GeneralizeGroupingSetsProjectAggregateRule(c: RelRule.Config) : RelRule<RelRule.Config>(c) {

  companion object {
    private val PROJ_AGG: Config = Config.EMPTY
      .withRelBuilderFactory(RelBuilder.proto(LookerConfigs.BUILDER_CONFIG))
      .withOperandSupplier { b0 ->
        b0.operand(Project::class.java).oneInput { b1 ->
          b1.operand(Aggregate::class.java).anyInputs()
        }
      }
      .`as`(Config::class.java)

    /**
     * toRule is overridden so that this rule class is built, with the delegator as its config.
     */
    fun rule() = object : ConfigDelegator(PROJ_AGG, "GeneralizeGroupingSetsProjectAggregateRule") {
// ktlint-disable no-multi-spaces
// ktlint-disable parameter-list-wrapping
override fun toRule()=GeneralizeGroupingSetsProjectAggregateRule(this)
// ktlint-enable no-multi-spaces
// ktlint-enable parameter-list-wrapping
    }.toRule()
  }

  class CouldNotRewriteGroupingSets(m: String) : RuntimeException(m)

  override fun onMatch(call: RelOptRuleCall) {
    val project = call.rel<LogicalProject>(0)
    val agg = call.rel<LogicalAggregate>(1)

    when {
      // With one grouping set there is nothing to emulate, so the plan is left unchanged.
      agg.groupSets.size <= 1 -> return // Nothing to do. Not grouping sets.
      else -> Unit
    }
    val relBuilder = call.builder()
    /**
     * The aggregate must be on top of the builder stack first, because the project's replacer
     * resolves groupingVal with relBuilder.field on that aggregate.
     */
    reBuildAggregate(agg, relBuilder)
    reBuildProject(project, agg, relBuilder)
    call.transformTo(relBuilder.build())
  }

  // visitor of rex nodes
  protected fun groupingCallReplacer(agg: LogicalAggregate, relBuilder: RelBuilder): RexShuttle {
    // The new group key adds nFieldsInOriginalInput, which is larger than every original key
    // index. Group keys are emitted in index order, so groupingVal is the last key, at output
    // position groupCount.
    val groupingValFieldInAgg = relBuilder.field(agg.groupCount)
    val originalGroupSize = agg.groupCount

    // Update from indexes in aggregate output to indexes in input
    // when the ordinality of the group keys are different.
    val indexesInAggToIndexInInput = agg.groupSet.toList()

    return object : RexShuttle() {
      override fun visitCall(call: RexCall): RexNode {
        return when (call.op) {
          SqlStdOperatorTable.GROUPING,
          SqlStdOperatorTable.GROUPING_ID, -> {
            // Start at the right: the last operand maps to the lowest bit
            val reMadeOps = call.operands.reverse().mapIndexed { idx, rexInput ->
              if (rexInput !is RexInputRef) {
                throw AssertionError("All GROUPING() calls should be references.")
              }
              val indexInAgg = rexInput.index

              // This index is relative to the aggregate output, not its input,
              // so map it to the index of the group key in the input

              assert(indexInAgg < originalGroupSize)

              // The i-th group key of the aggregate output is the i-th set bit of groupSet. For
              // groupSet {2, 5}, output 1 maps to input column 5, the index that groupSets hold.
              val groupingIndex = indexesInAggToIndexInInput[indexInAgg]

              ifIndexInGroupingThenElse(
                idx = groupingIndex,
                thenRex = relBuilder.literal(0),
                elseRex = relBuilder.literal(1.shl(idx)),
                agg = agg,
                groupingEmulatorRex = groupingValFieldInAgg,
                relBuilder = relBuilder
              )
            }

            val groupingVal = when {
              reMadeOps.size > 1 -> reMadeOps.reduce { accum, field ->
                relBuilder.call(SqlStdOperatorTable.PLUS, accum, field)
              }
              else -> reMadeOps.first()
            }
            val withSubQueryForced = relBuilder.call(Calcite.FORCE_SUBQUERY, groupingVal)
            // The result is cast to BIGINT so the replacement has one fixed type, whatever integer
            // type the CASE and PLUS produce.
            relBuilder.cast(withSubQueryForced, SqlTypeName.BIGINT)
          }
          else -> super.visitCall(call)
        }
      }

      override fun visitInputRef(inputRef: RexInputRef): RexNode {
        // Account for increased ordinality from groupingVal
        val fixed = when {
          // Aggregate-call outputs follow the group keys, so each one shifts right by one to make
          // room for groupingVal.
          inputRef.index >= originalGroupSize -> RexInputRef(inputRef.index.plus(1), inputRef.type)
          else -> inputRef
        }
        return super.visitInputRef(fixed)
      }
    }
  }

  protected fun reBuildProject(project: LogicalProject, agg: LogicalAggregate, relBuilder: RelBuilder) {
    val projects = project.projects
    val newProjects = projects.map { it.accept(groupingCallReplacer(agg, relBuilder)) }
    relBuilder.project(newProjects)
    // This keeps the original field names, so the result's row type matches the replaced project.
    relBuilder.rename(project.rowType.fieldNames)
  }

  // CASE WHEN groupingEmulatorRex IN (numbers of the grouping sets containing idx) THEN thenRex ELSE elseRex
  private fun ifIndexInGroupingThenElse(
    idx: Int,
    thenRex: RexNode,
    elseRex: RexNode,
    agg: LogicalAggregate,
    groupingEmulatorRex: RexNode,
    relBuilder: RelBuilder
  ): RexNode {
    val groupSets = agg.groupSets
    // The position of each grouping set in groupSets is the groupingVal number its rows carry from
    // makeUnionedNumericRange. This keeps the positions of the sets that contain idx.
    val inSetGValues = groupSets.mapIndexedNotNull { gIdx, gSet -> gIdx.takeIf { idx in gSet } }

    return relBuilder.call(
      SqlStdOperatorTable.CASE,
      relBuilder.`in`(groupingEmulatorRex, inSetGValues.map { relBuilder.literal(it) }),
      thenRex,
      elseRex
    )
  }

  /**
   * Need to add
   *   - aggregate with groupingVal
   *   - in the agg, at the end insert any outputs that may be projected needed outside the aggs
   */
  protected fun reBuildAggregate(agg: LogicalAggregate, relBuilder: RelBuilder) {
    relBuilder.push(agg.input)
    val nFieldsInOriginalInput = agg.input.rowType.fieldCount

    // check if there are any unparseable aggs
    if (agg.aggCallList.any { it.aggregation == Calcite.AS_IS_AGG }) {
      val badAggs = agg.aggCallList.filter { it.aggregation == Calcite.AS_IS_AGG }
      val errorMsg = "Could not rewrite grouping sets with unparseable aggregates ${badAggs.map { it.name }}."
      throw CouldNotRewriteGroupingSets(errorMsg)
    }

    // add grouping
    // Join it to the input
    relBuilder.push(makeUnionedNumericRange(agg.groupSets.size, relBuilder))
    // TODO: Check if there is a simpler way to add a cross join in Calcite builders
    // Note, this join needs to be in Calcite ahead of the project so projected fields remain accurate.
    relBuilder.join(JoinRelType.INNER, relBuilder.literal(true))

    // After the join, groupingVal is the first field after the original input fields.
    val groupingValFieldInProject = relBuilder.field(nFieldsInOriginalInput)
    // Consistent order of agg-needed output into aggregate is needed for the output rewrite.
    // If an input column is required in the output we must preserve it.
    val allAggReferences = agg.aggCallList.flatMap { it.argList }.toSet()
    val aggReferencesToSwap = mutableMapOf<Int, Int>()
    val extraProjects = ArrayList<RexNode>()

    // Replace all grouping-key fields with (Case in Grouping? then Field else NULL)
    val nFieldsNowInInput = relBuilder.peek().rowType.fieldCount

    val inputWithRollupFaked = relBuilder.fields()
      .mapIndexed { idx, field ->
        when (idx) {
          // We are basically deciding what field we should populate if this grouping column was included in that grouping.
          in agg.groupSet -> {
            val nullForThisVariableInThisGroup = relBuilder.literal(null)
            val fieldWithRegardToGroupingVal = ifIndexInGroupingThenElse(
              idx = idx,
              thenRex = field,
              elseRex = nullForThisVariableInThisGroup,
              agg = agg,
              groupingEmulatorRex = groupingValFieldInProject,
              relBuilder = relBuilder
            )

            // An aggregate that takes a group key as its argument must still see the real value,
            // not the NULLed one. So a raw copy is appended after all fields.
            if (idx in allAggReferences) {
              // Keep the unmodified field at the end of the input as
              // [remainingInputVariables groupByKeys allAggVariables] so the aggregate can be remapped to it.
              aggReferencesToSwap[idx] = nFieldsNowInInput + extraProjects.size
              extraProjects.add(field)
            }
            fieldWithRegardToGroupingVal
          }
          else -> field
        }
      }

    relBuilder.project(inputWithRollupFaked + extraProjects)

    // Then add the new group key == all original group fields + groupingVal
    val newGroupKey = relBuilder.groupKey(ImmutableBitSet.of(agg.groupSet + nFieldsInOriginalInput))
    // In some cases any added variables NEEDED by the aggregate was by construction involved in the grouping.
    // Because of how things are constructed, these extra fields APPEAR as variables in the original input to agg,
    // And hence they need remapped into the new project
    val newAggs = when {
      aggReferencesToSwap.isNotEmpty() -> {
        val nFields = relBuilder.peek().rowType.fieldCount
        val reMapping = Mappings.create(MappingType.BIJECTION, nFields, nFields)
        // Only the NULLed group-key indexes are redirected to their raw copies.
        aggReferencesToSwap.forEach { (s, t) -> reMapping.set(s, t) }
        agg.aggCallList.map { it.transform(reMapping) }
      }
      else -> agg.aggCallList
    }
    // The output is [original group keys, groupingVal, aggregate calls in their original order],
    // which the project rewrite relies on.
    relBuilder.aggregate(newGroupKey, newAggs)
  }

  /* Creates an input of the form
   * ( SELECT 0 groupingVal
   *   UNION ALL
   *   SELECT 1 groupingVal
   *   UNION ALL
   *   SELECT 2 groupingVal
   *   ...
   *   UNION ALL
   *   SELECT n-1 groupingVal)
   *
   * TODO: Should be A Values Clause in terms of performance
   */
  private fun makeUnionedNumericRange(size: Int, relBuilder: RelBuilder): RelNode {
    for (idx in 0 until size) relBuilder.values(arrayOf("groupingVal"), idx)
    // This combines the size single-row values on top of the stack with UNION ALL. size is at
    // least 2 here.
    relBuilder.union(true, size)
    // This pops the union, so the join can push it back on top of the aggregate input.
    return relBuilder.build()
  }

  /**
   * Every Config member is forwarded to default, except description.
   */
  protected open class ConfigDelegator(private val default: Config, private val description: String) : Config {
    override fun description(): String {
      return description
    }

    @ImmutableBeans.Property
    override fun operandSupplier(): OperandTransform {
      return default.operandSupplier()
    }

    @ImmutableBeans.Property
    override fun relBuilderFactory(): RelBuilderFactory {
      return default.relBuilderFactory()
    }

    override fun toRule(): RelOptRule {
      return default.toRule()
    }

    override fun withDescription(description: String?): Config {
      return default.withDescription(description)
    }

    override fun withOperandSupplier(operandSupplier: OperandTransform): Config {
      return default.withOperandSupplier(operandSupplier)
    }

    override fun withRelBuilderFactory(relBuilderFactory: RelBuilderFactory): Config {
      return default.withRelBuilderFactory(relBuilderFactory)
    }
  }
}
