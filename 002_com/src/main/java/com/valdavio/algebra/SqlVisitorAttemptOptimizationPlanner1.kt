package com.valdavio.algebra

import org.apache.calcite.plan.RelOptCost
import org.apache.calcite.plan.RelOptCostImpl
import org.apache.calcite.plan.hep.HepPlanner
import org.apache.calcite.plan.hep.HepProgram
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Union
import org.apache.calcite.rel.metadata.RelMetadataQuery

// An aggregate directly over a union, or a node whose first input is such an aggregate,
// costs twice the tiny cost; every other node costs the tiny cost.
class SqlVisitorAttemptOptimizationPlanner1(
    private val hepProgram: HepProgram,
    hepProgramCopy: HepProgram,
) : HepPlanner(hepProgramCopy) {

    /**
     * Cost depends only on the shape of this node and its first input. Metadata is not consulted.
     */
    override fun getCost(rel: RelNode, mq: RelMetadataQuery?): RelOptCost {
        val topAggregate = (rel as? Aggregate)
            ?: (rel.inputs.firstOrNull() as? Aggregate)
        // For example, a project over an aggregate over a union costs twice tiny, but another
        // project on top costs tiny again.
        return if (topAggregate?.input is Union) {
            RelOptCostImpl.FACTORY.makeTinyCost().multiplyBy(2.0)
        } else {
            RelOptCostImpl.FACTORY.makeTinyCost()
        }
    }
}
