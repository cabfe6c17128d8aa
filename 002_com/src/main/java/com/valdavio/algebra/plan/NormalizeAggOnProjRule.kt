package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite
import com.valdavio.dialects.HTDialect
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rex.RexNode
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.ImmutableBitSet

/**
 *
 * @param[c] is the standard set up for calcite. In this particular use case it'll hold
 *           other useful information like the HTSql dialect and some other transformation flags
 *           in the `normalizeSettings` field
 */
class NormalizeAggOnProjRule(c: NormalizeConfig) : RelRule<NormalizeConfig>(c) {

  // A poor man's memoization technique: once set, later matches are skipped

  var fired = false

  private val transformDateSelectsToStrings: Boolean
  private val htDialect: HTDialect
  private val convertLookeryDates: Boolean

  init {
    val settings = c.normalizeSettings()
    transformDateSelectsToStrings = settings.transformDateSelectsToStrings
    htDialect = settings.htDialect
    convertLookeryDates = settings.convertLookeryDates
  }

  override fun onMatch(call: RelOptRuleCall) {
    // After one successful rewrite, every later match on this instance is skipped.
    if (fired) return

    val origAggregate = call.rel<Aggregate>(0)
    val origProject = call.rel<Project>(1)

    val relBuilder = call.builder()

    val projNormalizer = ProjectNormalizer(origProject, relBuilder, htDialect)

    val (newProject, indexesToTransformPostAgg) =
      projNormalizer.normalize(transformDateSelectsToStrings, convertLookeryDates, true)

    // If the project is unchanged, nothing is registered and fired stays false.
    if (newProject == origProject) return

    relBuilder.push(newProject)

    // reconstruct the aggregate's parameters but rewire them to point to the new project

    val groupKey = relBuilder
        .groupKey(origAggregate.groupSet, origAggregate.groupSets as List<ImmutableBitSet>)

    val destination = mutableListOf<RelBuilder.AggCall>()
    origAggregate.aggCallList.forEach {
      // Argument fields are looked up again on the new project, which is on top of the builder
      // stack.
      var aggCall = relBuilder.aggregateCall(it.aggregation, relBuilder.fields(it.argList))
          .distinct(it.isDistinct)
          .approximate(it.isApproximate)
          .`as`(it.name)
          .ignoreNulls(it.ignoreNulls())

      // The filter argument is also a field index and must point into the new project.
      if (it.hasFilter()) aggCall = aggCall.filter(relBuilder.field(it.filterArg))
      destination.add(aggCall)
    }

    relBuilder.aggregate(groupKey, destination)

    // we inserted post agg conversions in the new project

    if (indexesToTransformPostAgg.isNotEmpty()) {
      val groupList = origAggregate.groupSet.asList()
      val fieldNames = relBuilder.peek().rowType.fieldNames
      val destination = mutableListOf<RexNode>()
      relBuilder.fields().forEachIndexed { idx, fRex ->
        val underlyingIndexInProject = if (idx < groupList.size) groupList.getOrNull(idx)
        else {
          val agg = origAggregate.aggCallList[idx - groupList.size]
          if (agg.aggregation == Calcite.AS_IS_AGG && agg.argList.size == 1) agg.argList.first()
          else null
        }
        val transformation = indexesToTransformPostAgg[underlyingIndexInProject ?: -1]
        destination.add(transformation?.invoke(fRex) ?: fRex)
      }
      relBuilder.project(destination)
      // Restores the aggregate's field names, which the new project expressions would otherwise
      // lose.
      relBuilder.rename(fieldNames)
    }

    var build = relBuilder.build()

    // Set only once a plan has actually been built.
    fired = true // This rule fired the transformation on this pass

    call.transformTo(
      if (convertLookeryDates)
        ProjectNormalizer.reAggForRollupableDates(build, relBuilder)
      else
        build
    )
  }

}
