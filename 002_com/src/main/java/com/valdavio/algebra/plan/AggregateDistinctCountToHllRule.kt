/*
 * Planner rule that rewrites an Aggregate holding plain COUNT(DISTINCT x) calls into one whose
 * such calls are HLL_ACCUMULATE(x), with a Project on top that applies HLL_ESTIMATE to those
 * columns. onMatch rebuilds the aggregate with the same group key and keeps every other aggregate
 * call as it is. It then projects the original field names and converts to the original row type,
 * so the replacement can stand in for the matched node. The single INSTANCE is shared.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite
import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.sql.SqlKind

/**
 * COUNT(DISTINCT x) becomes HLL_ESTIMATE over an HLL_ACCUMULATE(x) aggregate, the form in which a
 * rollupable count distinct is stored, so that the materialization rules can match it and roll it
 * up with HLL_COMBINE. Only plain COUNT(DISTINCT x) calls of one argument and no filter change.
 */
class AggregateDistinctCountToHllRule private constructor() :
    RelOptRule(operand(Aggregate::class.java, any()), "AggregateDistinctCountToHllRule") {

    override fun onMatch(call: RelOptRuleCall) {
        val aggregate = call.rel<Aggregate>(0)
        fun isDistinctCount(i: Int) = aggregate.aggCallList[i].let {
            it.aggregation.kind == SqlKind.COUNT && it.isDistinct && it.argList.size == 1 && !it.hasFilter()
        }
        // With no qualifying call the aggregate is left alone, rather than registering an
        // identical rewrite.
        if (aggregate.aggCallList.indices.none(::isDistinctCount)) return

        val relBuilder = call.builder()
        relBuilder.push(aggregate.input)
        val aggCalls = aggregate.aggCallList.mapIndexed { i, aggCall ->
            if (isDistinctCount(i)) {
                // The accumulate call takes the original call's name, so the aggregate's output
                // column keeps the same name as before.
                relBuilder.aggregateCall(Calcite.HLL_ACCUMULATE, relBuilder.field(aggCall.argList[0])).`as`(aggCall.name)
            } else {
                relBuilder.aggregateCall(aggCall)
            }
        }
        relBuilder.aggregate(relBuilder.groupKey(aggregate.groupSet, aggregate.groupSets), aggCalls)
        // Aggregate output puts the group keys first and then one column per aggregate call, so
        // with 2 group keys, field 3 is aggregate call 1.
        val groupCount = aggregate.groupCount
        val projects = relBuilder.fields().mapIndexed { i, field ->
            val aggIndex = i - groupCount
            // Group-key columns and non-distinct aggregates pass through, and only the accumulated
            // columns are wrapped in the estimate.
            if (aggIndex >= 0 && isDistinctCount(aggIndex)) relBuilder.call(Calcite.HLL_ESTIMATE, field) else field
        }
        relBuilder.project(projects, aggregate.rowType.fieldNames)
        // Each field is cast to the matched aggregate's type with rename false, so the names set
        // by the project stay and the row type lines up for transformTo.
        relBuilder.convert(aggregate.rowType, false)
        call.transformTo(relBuilder.build())
    }

    companion object {
        @JvmField
        val INSTANCE = AggregateDistinctCountToHllRule()
    }
}
