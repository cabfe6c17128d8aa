/*
 * Rewrites a Calcite aggregate with grouping sets into a rollup over the fields in fieldsToGroup,
 * in that list's order. handleAggregateWithGroupSets moves those group fields to the front, builds
 * one grouping set per leading prefix, remaps aggregate arguments and appends a z___grouping
 * column. It also fills mapBackToOriginalOrder, which reMapFieldRef reads, so it must run before
 * reMapFieldRef. All building goes through the shared relBuilder stack.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.util.ImmutableBitSet

open class RollupGroupingSetsRewriter(
    config: FrameworkConfig,
    fieldsToGroup: List<String>,
) : BaseGroupingSetsSubtotalRewriter(config, fieldsToGroup) {
    /**
     * Each field name's position in fieldsToGroup sets the rollup order; for a repeated name,
     * toMap keeps the last position.
     */
    private val groupFieldIndexLookup = fieldsToGroup.mapIndexed { idx, f -> f to idx }.toMap()

    override fun handleProjectAboveGroupSetsAggregate(project: LogicalProject): RelNode {
        val rowType = project.rowType
        val fieldNames = rowType.fieldNames

        relBuilder.push(project.input)
        val projects = project.projects
        // Only the first fieldsToGroup.size expressions go through projectAboveAggSubSingleRef,
        // each paired with the input field of the same output name; the rest are kept as given.
        val repairedProjects = projects.take(groupFieldIndexLookup.size).mapIndexed { idx, rex ->
            projectAboveAggSubSingleRef(
                rex, relBuilder.field(fieldNames[idx])
            )
        } + projects.drop(groupFieldIndexLookup.size)

        // The name lookup needs the input to have a z___grouping column, like the one the
        // aggregate rewrite adds.
        relBuilder.project(repairedProjects + relBuilder.field("z___grouping"), fieldNames + "z___grouping")
        return relBuilder.build()
    }

    private var mapBackToOriginalOrder: Map<Int, Int>? = null
    override fun reMapFieldRef(fieldIndex: Int): Int {
        // Indices missing from the map are returned unchanged; a null map means the aggregate
        // rewrite has not run yet.
        return mapBackToOriginalOrder?.getOrDefault(fieldIndex, fieldIndex)
            ?: throw AssertionError("Should only call after handleAggregateWithGroupSets")
    }

    override fun handleAggregateWithGroupSets(aggregate: LogicalAggregate): RelNode {
        relBuilder.push(aggregate.input)
        // Adding an identity projection gives a LogicalProject whose names and expressions can be
        // read and reordered.
        if (relBuilder.peek() !is Project) {
            relBuilder.project(relBuilder.fields(), relBuilder.peek().rowType.fieldNames, true)
        }
        val project = relBuilder.peek() as LogicalProject
        val fieldNames = project.rowType.fieldNames

        // Pairs each key's rank in fieldsToGroup with its input index; getValue throws if the
        // key's name is not in fieldsToGroup.
        val indexInGroupToIndexInProject = aggregate.groupSet.map { idxInInput ->
            groupFieldIndexLookup.getValue(fieldNames[idxInInput]) to idxInInput
        }
        val groupFields = indexInGroupToIndexInProject
            .sortedBy { it.first }.map { relBuilder.field(it.second) }
        val groupFieldRemappedKeys = aggregate.groupSet.map { idxInInput ->
            groupFieldIndexLookup.getValue(fieldNames[idxInInput]) to idxInInput
        }.sortedBy { it.first }.flatMap { listOf(it.second) }
        // Non-group fields keep their relative order after the sorted group fields.
        val extraProjects = relBuilder.fields() - groupFields
        // remappedKeys[newPos] = oldPos. For example, with fieldsToGroup [b,a], input [a,x,b] and
        // keys {0,2}, this gives [2,0,1], so oldProjToNewProjMapping is {2→0, 0→1, 1→2}.
        val remappedKeys =
            groupFieldRemappedKeys + project.projects.indices.filter { it !in groupFieldRemappedKeys }

        relBuilder.project(groupFields + extraProjects)

        val oldProjToNewProjMapping = project.projects.mapIndexed { idx, _ ->
            remappedKeys[idx] to idx
        }.toMap()

        val groupSetSize = aggregate.groupSet.cardinality()
        // Rollup: each leading prefix of the ordered group fields, from all of them down to none
        val newGroupSets = (0..groupSetSize).map { i ->
            ImmutableBitSet.of(0 until groupSetSize - i)
        }
        // For n keys there are n+1 sets, so n=2 gives {0,1}, {0} and {}; the largest set is the
        // full group key.
        val newGroupSet = newGroupSets.maxByOrNull { it.cardinality() }
        val groupKey = relBuilder.groupKey(newGroupSet, newGroupSets)

        val newAggCalls = aggregate.aggCallList.map {
            // A filterArg of -1 has no mapping and stays -1.
            it.copy(it.argList.map { argId -> oldProjToNewProjMapping[argId] }, oldProjToNewProjMapping[it.filterArg] ?: -1, it.collation)
        }

        relBuilder.aggregate(
            groupKey,
            newAggCalls,
        )

        val zGroupingAlias = zGroupingRex(aggregate)
        // Maps only group fields, from their new position back to the original input index.
        mapBackToOriginalOrder = indexInGroupToIndexInProject.map { it.second to it.first }.toMap()
        relBuilder.project(relBuilder.fields() + zGroupingAlias)
        return relBuilder.build()
    }

    protected open fun zGroupingRex(
        aggregate: LogicalAggregate
    ): RexNode? {
        // After the aggregate the group keys come first, so index idx is the idx-th group key.
        val groupFieldGroupings = aggregate.groupSet.mapIndexed { idx, _ ->
            relBuilder.call(
                SqlStdOperatorTable.GROUPING, relBuilder.field(idx)
            )
        }
        // The sum counts how many keys are rolled up in a row; with 3 keys, the set {0} gives
        // 0+1+1=2. reduce throws on an empty group set.
        val zGrouping = groupFieldGroupings.reduce { accum, field ->
            relBuilder.call(SqlStdOperatorTable.PLUS, accum, field)
        }
        return relBuilder.alias(zGrouping, "z___grouping")
    }
}
