/*
 * Rewrites a Project over a Filter over an Aggregate that has several grouping sets, reusing the
 * inherited rebuild helpers. The builder works as a stack, so the aggregate is rebuilt first, the
 * filter is stacked on it, and the project goes on top before the result replaces the match.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.LookerConfigs
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.tools.RelBuilder

class GeneralizeGroupingSetsProjectFilterAggregateRule(
  c: RelRule.Config
) : GeneralizeGroupingSetsProjectAggregateRule(c) {

  override fun onMatch(call: RelOptRuleCall) {
    val project = call.rel<LogicalProject>(0)
    val filter = call.rel<LogicalFilter>(1)
    val agg = call.rel<LogicalAggregate>(2)
    // With one grouping set or fewer there is nothing to generalize, so the rule leaves the plan
    // unchanged.
    if (agg.groupSets.size <= 1) return

    val relBuilder = call.builder()

    reBuildAggregate(agg, relBuilder)

    // The condition is passed through a visitor built from the original aggregate before it is
    // applied above the rebuilt one.
    relBuilder.filter(filter.condition.accept(groupingCallReplacer(agg, relBuilder)))

    reBuildProject(project, agg, relBuilder)

    call.transformTo(relBuilder.build())
  }

  companion object {
    /**
     * Operands are the logical classes that onMatch casts to.
     */
    private val PROJ_AGG: Config = Config.EMPTY
      .withRelBuilderFactory(RelBuilder.proto(LookerConfigs.BUILDER_CONFIG))
      .withOperandSupplier { b0 ->
        b0.operand(LogicalProject::class.java).oneInput { b1 ->
          b1.operand(LogicalFilter::class.java).oneInput { b2 ->
            b2.operand(LogicalAggregate::class.java).anyInputs() // don't go any deeper
          }
        }
      }
      .`as`<Config>(Config::class.java)

    fun rule(): GeneralizeGroupingSetsProjectFilterAggregateRule =
      object : GeneralizeGroupingSetsProjectAggregateRule.ConfigDelegator(
        PROJ_AGG, "GeneralizeGroupingSetsProjectFilterAggregateRule"
      ) {
        override fun toRule(): GeneralizeGroupingSetsProjectFilterAggregateRule =
          GeneralizeGroupingSetsProjectFilterAggregateRule(this)
      }.toRule()
  }

}
