package com.valdavio.algebra

import java.math.BigDecimal
import org.apache.calcite.rel.RelFieldCollation
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rel.logical.LogicalSort
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.util.ImmutableBitSet

class RollupWithDividersRewriter(
    config: FrameworkConfig,
    fieldsToGroup: List<String>
) :
    BaseSubtotalRewriter(config, fieldsToGroup) {

    /**
     * If a name repeats, the later index wins.
     */
    private val groupFieldIndexLookup = fieldsToGroup.mapIndexed { idx, f -> f to idx }
        .toMap()

    override val projectRequiresTypeAdapting: Boolean = true

    /**
     * Rewrites a rollup aggregate so that each grouping column is preceded by a divider column
     * (0 when the column is null, 1 otherwise), remapping the group sets and the aggregate call
     * arguments to the new projection.
     */
    override fun handleAggregateWithGroupSets(aggregate: LogicalAggregate): RelNode {
        relBuilder.push(aggregate.input)
        // maps each group field's input index to the position of its divider column in the new projection
        val reMaps = mutableMapOf<Int, Int>()

        val dividerTriples = relBuilder.peek().rowType.fieldNames.let { names ->
            aggregate.groupSet.map { idxInInput ->
                // position of the field within fieldsToGroup
                val idxInGroupFields = groupFieldIndexLookup.getValue(names[idxInInput])

                val cond = relBuilder.call(SqlStdOperatorTable.IS_NULL, relBuilder.field(idxInInput))
                val colVal =
                    relBuilder.call(SqlStdOperatorTable.CASE, cond, relBuilder.literal(0), relBuilder.literal(1))
                // The alias carries the field's position in fieldsToGroup, so sorts can find the
                // divider by name.
                val divCol = relBuilder.alias(colVal, "z__divider_$idxInGroupFields")

                // assign new positions due to the introduction of the divider column before each group col
                // Each group field takes two slots in fieldsToGroup order, its divider then the field
                // itself, so with three group fields the field positions are 1, 3 and 5.
                reMaps[idxInInput] = idxInGroupFields * 2
                Triple(idxInGroupFields, divCol, relBuilder.field(idxInInput))
            }
        }

        // sort by idx in groups to ensure everything is in the order of the config
        // then explode out the divider/group field pairs
        val dividerAndGroupFields = dividerTriples.sortedBy { it.first }.flatMap { listOf(it.second, it.third) }

        val aggCallArgExtraProjects = mutableListOf<Int>()

        var counter2 = 0
        // Deduplicated and ascending, so an input field used by several calls is projected only
        // once, and extra projections keep input order. A call's filter column is projected too.
        val allArgs = aggregate.aggCallList.flatMap { it.argList + it.filterArg }.filter { it >= 0 }.toSortedSet()

        // remap the aggregate call arguments to their positions in the new projection
        val allAggCallArgRemapping = allArgs.map { arg ->
            if (reMaps.containsKey(arg)) {
                // the arg references a group field, which sits right after its divider column
                arg to reMaps.getValue(arg) + 1
            } else {
                // the arg references a field not in the groupSet, which is projected
                // after the divider/group field pairs
                val indexInProjects = dividerAndGroupFields.size + (counter2++)
                aggCallArgExtraProjects.add(arg)
                arg to indexInProjects
            }

        }.toMap()

        val projectsToAdd = aggCallArgExtraProjects.map(relBuilder::field)

        // divider/group field pairs first, then the extra aggregate arguments
        relBuilder.project(dividerAndGroupFields + projectsToAdd)

        // a project directly above an aggregate is re-pushed on top of a partition of that aggregate
        val req = relBuilder.peek() as? LogicalProject
        if (req?.input is LogicalAggregate) {
            val toPush = relBuilder.build() as LogicalProject
            @Suppress("DEPRECATION")
            relBuilder.push(Calcite.RelPartition(toPush.input))
            relBuilder.project(toPush.projects, toPush.rowType.fieldNames)
        }

        // remap each group set to include both the divider column and the group field
        val newGroupSets = aggregate.groupSets.map { groupSet ->
            @Suppress("UNCHECKED_CAST")
            (ImmutableBitSet.of(
                groupSet.flatMap {
                    // Every group set is a subset of groupSet, so each index has an entry here.
                    val remappedIdx: Int = reMaps.getValue(it)
                    listOf(remappedIdx, remappedIdx + 1)
                }
            ))
        }

        // pick the widest group set
        val newGroupSet = newGroupSets.maxByOrNull(ImmutableBitSet::cardinality)

        // In a rollup the widest group set contains all the others.
        val groupKey = relBuilder.groupKey(newGroupSet, newGroupSets)
        // remap the arguments and filter of each aggregate call
        val aggsWithRemaps = aggregate.aggCallList.map { aggCall ->
            aggCall.copy(
                aggCall.argList.map(allAggCallArgRemapping::get),
                allAggCallArgRemapping[aggCall.filterArg] ?: -1,
                aggCall.collation
            )
        }
        relBuilder.aggregate(groupKey, aggsWithRemaps)

        return relBuilder.build()
    }

    override fun handleProjectAboveGroupSetsAggregate(project: LogicalProject): RelNode {
        relBuilder.push(project.input)
        // number of group fields; the input starts with a divider/group field pair per group field
        val shift = groupFieldIndexLookup.size

        // now copy the first shift * 2 rex nodes (the dividers and grouping columns)
        val netties = relBuilder.peek()
        val groupingNames = netties.rowType.fieldNames.take(shift * 2)
        val projectsByName = project.projects.mapIndexed { index, rex -> project.rowType.fieldNames[index] to rex }.toMap()
        val groupingProjects = relBuilder.fields().take(shift * 2)
            .mapIndexed { idx, rex ->
                val name = groupingNames[idx]
                // Even positions are divider columns and are kept unchanged.
                if (idx % 2 == 0) {
                    rex
                } else {
                    // The original expression for this group field is rebased onto its reference
                    // in the new input.
                    BaseSubtotalRewriter.projectAboveAggSubSingleRef(projectsByName.getValue(name), rex)
                }
            }

        // The first shift entries of the original project are the group fields, now replaced by
        // the shift * 2 divider/field columns.
        val otherProjects = project.projects.drop(shift)
        val otherNames = project.rowType.fieldNames.drop(shift)

        relBuilder.project(groupingProjects + otherProjects)
        relBuilder.rename(groupingNames + otherNames)

        return relBuilder.build()
    }
    override fun reMapFieldRef(fieldIndex: Int): Int {
        // A group field i sits after its divider at 2i+1, and every later field shifts by the
        // number of dividers. With three group fields, index 1 maps to 3 and index 3 (the first
        // aggregate) maps to 6.
        return if (fieldIndex < fieldsToGroup.size) fieldIndex * 2 + 1
        else (fieldsToGroup.size + fieldIndex)
    }

    /**
     * Sorts each sorted group field by its divider first (nulls last, negated for descending order)
     * and remaps the existing sort keys to the new field positions.
     * Group fields without a sort get a divider sort and a nulls-first sort on the field appended.
     */
    override fun handleSortAboveGroupSetsAggregate(sort: LogicalSort): RelNode {
        val sortNodes = mutableListOf<RexNode>()
        val groupFieldsNeedingSort = fieldsToGroup.indices.toMutableList()
        relBuilder.push(sort.getInput(0))



        // Captured before any divider sort is added, so existingSorts[idx] matches
        // fieldCollations[idx].
        val existingSorts = relBuilder.fields(sort.collation)

        sort.collation.fieldCollations.forEachIndexed { idx, fieldColl ->
            val isGroupField = fieldColl.fieldIndex < fieldsToGroup.size
            if (isGroupField) {
                // The group index is found through the remapped field's name.
                val groupIndex =
                    fieldsToGroup.indexOf(relBuilder.peek().rowType.fieldNames[reMapFieldRef(fieldColl.fieldIndex)])

                val dividerField = relBuilder.call(
                    Calcite.MUST_USE_ALIAS_SORT,
                    relBuilder.literal("z__divider_${groupIndex}"),
                    relBuilder.field("z__divider_$groupIndex")
                )
                // negate the divider for descending order
                val underlyingDivValSorted =
                    if (fieldColl.direction == RelFieldCollation.Direction.DESCENDING) relBuilder.call(
                        SqlStdOperatorTable.UNARY_MINUS,
                        dividerField
                    ) else dividerField


                val dividerSort = relBuilder.call(SqlStdOperatorTable.NULLS_LAST, underlyingDivValSorted)
                sortNodes.add(dividerSort)
                // Removes the value, not the position, so this group field gets no default sort
                // below.
                groupFieldsNeedingSort.remove(fieldColl.fieldIndex)
            }

            sortNodes.add(existingSorts[idx].accept(object : RexShuttle() {
                override fun visitInputRef(inputRef: RexInputRef): RexNode {
                    val remappedIndex = if (isGroupField) reMapFieldRef(inputRef.index) else
                        inputRef.index + fieldsToGroup.size
                    return RexInputRef(remappedIndex, inputRef.type)
                }
            }))
        }
        groupFieldsNeedingSort.forEach { groupFieldIdx ->
            sortNodes.add(
                relBuilder.call(
                    Calcite.MUST_USE_ALIAS_SORT,
                    relBuilder.literal("z__divider_${groupFieldIdx}"),
                    relBuilder.field("z__divider_$groupFieldIdx")
                )
            )

            // Group fields without a sort still get a deterministic order, nulls first.
            sortNodes.add(relBuilder.call(SqlStdOperatorTable.NULLS_FIRST, relBuilder.field(reMapFieldRef(groupFieldIdx))))
        }

        // -1 is used when the offset is not a literal or has no numeric value.
        val offset = if (sort.offset is RexLiteral) (sort.offset as RexLiteral).getValueAs(BigDecimal::class.java)
            ?.toInt() ?: -1 else -1

        val fetch = if (sort.fetch is RexLiteral) (sort.fetch as RexLiteral).getValueAs(BigDecimal::class.java)
            ?.toInt() ?: -1 else -1
        relBuilder.sortLimit(
            offset,
            fetch,
            sortNodes
        )
        return relBuilder.build()
    }

}
