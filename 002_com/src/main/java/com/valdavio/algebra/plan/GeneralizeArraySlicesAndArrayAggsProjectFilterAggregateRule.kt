package com.valdavio.algebra.plan

import com.valdavio.dialects.HTDialect
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalProject

/**
 * Same as the PROJ_AGG version just adding a [Filter] on the matching pattern:
 * `Projects -> Filter -> Aggregate` pattern to allow for HAVING conditions
 * that would mention of the functions to be optimized in this rule
 *
 * Optimizes f[Agg[INPUT]] to Agg'[INPUT], where
 * SEQ[x] means a slice operation on an ArrayAgg at index x
 * f means an operation on the result of an ArrayAgg
 * Agg' means we've removed slice and group_array, but retain the input operation
 */
class GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule(
  c: GeneralizeArrayAggConfig,
) : RelRule<GeneralizeArrayAggConfig>(c) {

  private val htDialect = c.htDialect()

  /**
   * Indices 0, 1 and 2 follow the operand tree order: Project, then Filter, then Aggregate.
   */
  override fun onMatch(call: RelOptRuleCall) {
    val project = call.rel<LogicalProject>(0)
    val filter = call.rel<LogicalFilter>(1)
    val agg = call.rel<LogicalAggregate>(2)

    val builder = call.builder()

    // Shares the Project-Aggregate rewrite and also passes the Filter, so the HAVING condition is
    // rewritten along with the projections. A null result means nothing was rewritten and no
    // alternative is registered.
    val reMade = GeneralizeArraySlicesAndArrayAggsProjectAggregateRule
      .apply(builder, project, agg, filter, htDialect)

    if (reMade != null) call.transformTo(reMade)
  }

  companion object {
    /**
     * Matches only a Project directly over a Filter directly over an Aggregate; the Aggregate's
     * inputs are not inspected.
     */
    private val PROJ_AGG: GeneralizeArrayAggConfig = Config.EMPTY
      .withOperandSupplier { b0 ->
        b0.operand(Project::class.java).oneInput { b1 ->
          b1.operand(Filter::class.java).oneInput { b2 ->
            b2.operand(Aggregate::class.java).anyInputs() // don't go any deeper
          }
        }
      }
      .`as`(GeneralizeArrayAggConfig::class.java)

    fun rule(htDialect: HTDialect): GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule =
      object : ConfigDelegator(PROJ_AGG, "GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule") {
        override fun toRule(): GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule =
          GeneralizeArraySlicesAndArrayAggsProjectFilterAggregateRule(this)

        // Returns the dialect passed to rule(), so each rule instance carries its own dialect.
        override fun htDialect(): HTDialect = htDialect
      }.toRule()
  }

}
