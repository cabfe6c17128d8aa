package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.AggregateCall
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.ImmutableBitSet

/**
 * This visitor visits every aggregation logical construct in a plan
 * and ensures that the aggregation groups by the leading columns
 * of the underlying project, in order.
 *
 * Where the group keys are not already the leading project columns, the project
 * is reordered so that they come first, and the aggregate is remapped onto it.
 */
class GroupInOrderShuttle(
    private val relBuilder: RelBuilder
) : RelShuttleImpl() {
    override fun visit(
        aggregate: LogicalAggregate
    ): RelNode {
        if (aggregate.input is LogicalProject) {
            /**
             * This is to handle the simple case where everything collates just fine.
             * We don't need to do anything!
             */
            val destination = aggregate.groupSet.filterIndexed { index, element ->
                element == null || index != element
            }
            // Nonempty when any key in the group set sits at a position other than its
            // own index, e.g. {0,1} needs nothing and {1,3} gives [1,3].
            if (destination.isNotEmpty()) {
                /**
                 * GroupByIndexes will not collate.
                 * We have to reorder the project, and push it down
                 */
                val project = aggregate.input as LogicalProject
                val groupList = aggregate.groupSet.toList()
                // With four project columns and group set {1,3}, the tail is [0,2], giving the
                // order [1,3,0,2].
                val newTail =
                    project.projects.indices.filterNot { el -> el in aggregate.groupSet }
                /**
                 * New aggregate set that has the head built from group-by keys
                 * the tail built from everything else
                 */
                val newProjectionOrder = groupList + newTail
                /**
                 * Get all the old projects in the right order
                 */
                val projectsReordered =
                    newProjectionOrder.indices.map {
                        project.projects[newProjectionOrder[it]]
                    }

                /**
                 * Rename them. Construct a mapping table from the old projections
                 * to new ones.
                 */
                relBuilder.push(project.input.accept(this))
                relBuilder.project(projectsReordered)
                // Maps each old column index to its new position, e.g. {1→0, 3→1, 0→2, 2→3}.
                val oldProjToNewProjMapping = newProjectionOrder.indices.associateBy {
                    newProjectionOrder[it]
                }
                val names = newProjectionOrder.map {
                    project.rowType.fieldNames[it]
                }
                // Reapplies the old names in the new order so the rebuilt row type can match the
                // original.
                relBuilder.rename(names)

                /**
                 * Handle conversion of grouping sets so that they map the right ways
                 */
                val groupKey: RelBuilder.GroupKey
                // After reordering, the group keys are always the leading columns, e.g. 0 and 1
                // for two keys.
                val defaultKey = ImmutableBitSet.of(0 until aggregate.groupCount)
                if (aggregate.groupSets.size > 1) {
                    val newGroupSets = aggregate.groupSets.map {
                        // Each grouping set is remapped through the same table, so subsets keep
                        // pointing at the same columns.
                        ImmutableBitSet.of(it.map { e -> oldProjToNewProjMapping[e] })
                    }
                    groupKey =
                        relBuilder.groupKey(
                            defaultKey,
                            newGroupSets
                        )
                } else {
                    groupKey = relBuilder.groupKey(defaultKey)
                }


                /**
                 * Do the same on the aggregations: They are also referenced by int
                 * pointers so re-work them back into the new targets
                 */
                val newAggCalls: List<AggregateCall> = aggregate.aggCallList.map {
                    it.copy(
                        it.argList.map { el -> oldProjToNewProjMapping[el] },
                        it.filterArg,
                        it.collation,
                    )
                }

                // Build the aggregate, verify it has the same type
                relBuilder.aggregate(
                    groupKey,
                    newAggCalls
                )
                val result = relBuilder.build()
                // The rewrite must not change the aggregate's output type; otherwise this fails
                // rather than returning a different row shape.
                if (result.rowType == aggregate.rowType) {
                    return result
                } else {
                    throw AssertionError("Unable to group in order.")
                }
            }
        }
        // Aggregates over non-project inputs, or already in order, go through the default visit.
        return super.visit(aggregate)
    }
}
