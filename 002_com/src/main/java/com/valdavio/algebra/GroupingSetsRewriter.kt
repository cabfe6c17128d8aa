package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.util.ImmutableBitSet

/**
 * Rewrites a [LogicalAggregate] with [LogicalAggregate.getGroupSets] by projecting all of its
 * fields plus an appended expression `z___grouping`, the sum of GROUPING(field) over each
 * group field of the aggregate.
 */
class GroupingSetsRewriter(
    config: FrameworkConfig,
    fieldsToGroup: List<String>,
) : BaseGroupingSetsSubtotalRewriter(config, fieldsToGroup) {
    override fun handleAggregateWithGroupSets(aggregate: LogicalAggregate): RelNode {
        relBuilder.push(aggregate) // Use the LogicalAggregate as the input to the builder
        val groupSet: ImmutableBitSet = aggregate.groupSet
        // The aggregate's output starts with its group keys in order, so field(idx) is the idx-th
        // group key.
        val groupFieldGroupings = groupSet.mapIndexed { idx, _ ->
            relBuilder.call(
                SqlStdOperatorTable.GROUPING,
                relBuilder.field(idx),
            )
        }
        // With keys A, B, C where B and C are rolled up, this is 0 + 1 + 1 = 2. An empty group set
        // makes reduce throw.
        val zGrouping = groupFieldGroupings.reduce { accum, field ->
            relBuilder.call(
                SqlStdOperatorTable.PLUS,
                accum,
                field,
            )
        }
        val fields = relBuilder.fields() + zGrouping
        // The aggregate's own names are kept, and only the sum gets a new name.
        val fieldNames = relBuilder.peek().rowType.fieldNames + "z___grouping"
        return relBuilder.project(fields, fieldNames)
            .build()
    }
}
