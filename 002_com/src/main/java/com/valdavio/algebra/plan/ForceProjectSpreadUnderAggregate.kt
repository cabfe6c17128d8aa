/*
 * Rule over Aggregate and Filter that puts an identity Project between them, only once per rule
 * instance. The fired flag is set before transformTo and never reset, so each instance rewrites
 * only its first match, and another pass needs a new instance.
 */
package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Filter

/**
 * Aggregate over Filter: forces an identity Project between the two, so that the project and
 * filter rules that run next can pull the filter up. Like NormalizeAggOnProjRule it fires once
 * per instance, since the project merge rules would remove the project again.
 */
class ForceProjectSpreadUnderAggregate(c: RelRule.Config) : RelRule<RelRule.Config>(c) {
    var fired = false

    override fun onMatch(call: RelOptRuleCall) {
        if (fired) return
        val aggregate = call.rel<Aggregate>(0)
        val filter = call.rel<Filter>(1)
        val relBuilder = call.builder()
        relBuilder.push(filter)
        // Passing true forces the builder to keep a project that only repeats the filter's fields,
        // which it would otherwise drop as trivial.
        relBuilder.project(relBuilder.fields(), filter.rowType.fieldNames, true)
        fired = true
        call.transformTo(aggregate.copy(aggregate.traitSet, listOf(relBuilder.build())))
    }
}
