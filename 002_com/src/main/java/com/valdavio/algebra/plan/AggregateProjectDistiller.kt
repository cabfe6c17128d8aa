/*
 * Rule over Project, Aggregate, Project that merges the lower project into the aggregate through
 * AggregateProjectMergeRule.apply, then puts a copy of the top project back over the result.
 * Operands are read by position 0 to 2, so the config must match them in that order.
 */
package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.rules.AggregateProjectMergeRule

/**
 * Project over Aggregate over Project: a lower project that only passes columns through is merged
 * into the aggregate, and the upper project is kept on top.
 */
class AggregateProjectDistiller(c: RelRule.Config) : RelRule<RelRule.Config>(c) {
    override fun onMatch(call: RelOptRuleCall) {
        val topProject = call.rel<Project>(0)
        // apply returns null when the lower project cannot be merged, and then nothing is
        // registered.
        val distilled = AggregateProjectMergeRule.apply(call, call.rel<Aggregate>(1), call.rel<Project>(2)) ?: return
        call.transformTo(topProject.copy(topProject.traitSet, listOf(distilled)))
    }
}
