/*
 * Rewrites sorts over rollup aggregates so grouping levels are tracked through one column,
 * z___grouping, derived from the aggregate's group-set size. zGroupingRex builds that column, and
 * groupingIndicatorForIdxForSort refers back to it by alias. handleSortAboveGroupSetsAggregate
 * rebuilds the sort through the inherited relBuilder, so the input is pushed before any field is
 * referenced.
 */
package com.valdavio.algebra

import java.math.BigDecimal
import org.apache.calcite.rel.RelFieldCollation
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalSort
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.tools.RelBuilder

class RollupWithGroupingIDRewriter(
    config: FrameworkConfig,
    fieldsToGroup: List<String>,
) : RollupGroupingSetsRewriter(config, fieldsToGroup) {
    /**
     * The idx argument is ignored, so every call yields the same alias reference.
     */
    override fun groupingIndicatorForIdxForSort(idx: Int, relBuilder: RelBuilder): RexNode =
        relBuilder.call(
            Calcite.MUST_USE_ALIAS_SORT,
            relBuilder.literal("z___grouping"),
            relBuilder.field("z___grouping")
        )

    override fun zGroupingRex(aggregate: LogicalAggregate): RexNode? {
        // The argument is the group-set cardinality, for example 3 for three grouped columns.
        val groupingId = relBuilder.call(
            Calcite.EMULATE_GROUPING_WITH_GROUP_ID,
            relBuilder.literal(aggregate.groupSet.cardinality())
        )
        return relBuilder.alias(groupingId, "z___grouping")
    }


    override fun handleSortAboveGroupSetsAggregate(sort: LogicalSort): RelNode {
        val sortNodes = mutableListOf<RexNode>()
        // Collation fields whose index is below fieldsToGroup.size count as grouped keys.
        val groupFieldsNeedingSort = fieldsToGroup.indices.toMutableList()
        relBuilder.push(sort.getInput(0))
        // The node two levels under the sort must be a LogicalAggregate, or this cast throws.
        val input = sort.input.getInput(0) as LogicalAggregate
        val groupSetSize = input.groupSet.cardinality()
        sort.collation.fieldCollations.forEachIndexed { _, coll ->
            if (groupFieldsNeedingSort.contains(coll.fieldIndex)) {
                // With a group set of 3 and field index 1 this gives 2, so the CASE keeps
                // z___grouping when it is at least 2 and yields 0 otherwise.
                val index = groupSetSize - (coll.fieldIndex)
                sortNodes.add(relBuilder.call(SqlStdOperatorTable.CASE,
                    relBuilder.call(
                        SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                        groupingIndicatorForIdxForSort(0, relBuilder),
                        relBuilder.literal(index)
                    ),
                    groupingIndicatorForIdxForSort(0, relBuilder),
                    relBuilder.literal(0)
                ))
            }
            val sortField = if (coll.direction == RelFieldCollation.Direction.DESCENDING) {
                relBuilder.desc(relBuilder.field(coll.fieldIndex))
            } else {
                relBuilder.field(coll.fieldIndex)
            }
            sortNodes.add(when (coll.nullDirection) {
                RelFieldCollation.NullDirection.LAST -> relBuilder.nullsLast(sortField)
                RelFieldCollation.NullDirection.FIRST -> relBuilder.nullsFirst(sortField)
                else -> sortField
            })
        }

        // Placed last, it only orders rows that tie on every requested key.
        sortNodes.add(groupingIndicatorForIdxForSort(0, relBuilder)) //add to end

        // A missing or non-literal offset or fetch becomes -1, which sortLimit treats as no skip
        // and no limit.
        val offset = (sort.offset as? RexLiteral)?.getValueAs(BigDecimal::class.java)?.toInt() ?: -1
        val fetch = (sort.fetch as? RexLiteral)?.getValueAs(BigDecimal::class.java)?.toInt() ?: -1
        relBuilder.sortLimit(offset, fetch, sortNodes.distinct())
        return relBuilder.build()
    }
}
