/*
 * Rewrites an aggregate with grouping sets into a UNION ALL of plain aggregates, one per grouping
 * set. Each branch aggregates the original input over that set's keys only and fills the query's
 * other group keys with typed NULLs. Each branch also appends constant indicators: one 0-or-1
 * column per listed field, plus z___grouping, the number of group keys the set leaves out. All
 * branches share one column layout, so they can be unioned.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.tools.RelBuilder

class GroupingSetsToUnionsRewriter(
    config: FrameworkConfig,
    fieldsToGroup: List<String>,
) : BaseGroupingSetsSubtotalRewriter(config, fieldsToGroup) {
    /**
     * Maps each name to its position in fieldsToGroup, and the last position wins for a duplicate
     * name. Indicator columns are named z___grouping_<position>.
     */
    private val groupFieldIndexLookup = fieldsToGroup.mapIndexed { idx, f -> f to idx }.toMap()

    override fun groupingIndicatorForIdxForSort(idx: Int, relBuilder: RelBuilder): RexNode {
        return relBuilder.field("z___grouping_$idx")
    }

    override fun handleAggregateWithGroupSets(aggregate: LogicalAggregate): RelNode {
        // Builds one branch per grouping set and leaves it on the builder stack for the union at
        // the end.
        aggregate.groupSets.forEach { groupingSetIndexes ->
            val input = aggregate.input
            relBuilder.push(input)
            val rollupPlaceholders = mutableListOf<RexNode>()
            // Only fields named in fieldsToGroup get an indicator: 0 if the field is a key of this
            // set, 1 if it is rolled up. These are plain literals that reference no input column,
            // so they stay usable after the aggregate replaces the input.
            input.rowType.fieldList.forEachIndexed { index, relDataTypeField ->
                val groupIdx = groupFieldIndexLookup[relDataTypeField.name]
                val wasNotRolledUp = groupingSetIndexes[index]
                if (groupIdx != null) {
                    val node = relBuilder.alias(
                        relBuilder.literal(if (wasNotRolledUp) 0 else 1),
                        "z___grouping_$groupIdx",
                    )
                    rollupPlaceholders.add(node)
                }
            }
            // Grouping on a and b with the sets (a, b), (a) and () gives 0, 1 and 2.
            val numberUngrouped = aggregate.groupCount - groupingSetIndexes.cardinality()

            val simulatedGroupingFunction =
                relBuilder.alias(relBuilder.literal(numberUngrouped), "z___grouping")
            relBuilder.aggregate(
                relBuilder.groupKey(groupingSetIndexes),
                aggregate.aggCallList,
            )
            // The new aggregate emits this set's keys first, in ascending input order, and then
            // the aggregate calls.
            val groupFields = relBuilder.fields().take(groupingSetIndexes.cardinality())
            val aggFields = relBuilder.fields().drop(groupingSetIndexes.cardinality())
            var groupCounter = 0
            // Keeps one column per query group key, in input order: this set's key, or a NULL for
            // a key the set drops. Fields outside the group set are dropped.
            val unionableGroupFields = input.rowType.fieldList.mapIndexed { index, relDataTypeField ->
                when {
                    groupingSetIndexes.get(index) -> groupFields[groupCounter++]
                    aggregate.groupSet.get(index) -> {
                        // The field was grouped on by the query, but expected to be excluded in this groupingset
                        // 'NULL'-typed columns are emitted as an untyped NULL literal
                        val typedNull = if (relDataTypeField.type.sqlTypeName == SqlTypeName.NULL) {
                            relBuilder.call(
                                Calcite.UNTYPED_AS_IS,
                                relBuilder.literal("NULL"),
                            )
                        } else {
                            // For all other kinds of columns, the key column /should/ be nullable
                            val literal = relBuilder.literal(null)
                            castToType(literal, relBuilder, relDataTypeField.type)
                        }
                        relBuilder.alias(typedNull, relDataTypeField.name)
                    }
                    else -> null
                }
            }.filterNotNull()
            relBuilder.project(unionableGroupFields + aggFields + rollupPlaceholders + simulatedGroupingFunction)
            // The aggregate's names cover the leading columns, so the indicator columns keep their
            // aliases.
            relBuilder.rename(aggregate.rowType.fieldNames)
        }
        relBuilder.union(true, aggregate.groupSets.size)
        return relBuilder.build()
    }

    /**
     * Casts with precision and scale, with precision only, or with neither, depending on what the
     * type accepts.
     */
    private fun castToType(expr: RexNode, relBuilder: RelBuilder, relDataType: RelDataType) = if (relDataType.sqlTypeName.allowsPrecScale(true, true)) {
        relBuilder.cast(expr, relDataType.sqlTypeName, relDataType.precision, relDataType.scale)
    } else if (relDataType.sqlTypeName.allowsPrecScale(true, false)) {
        relBuilder.cast(expr, relDataType.sqlTypeName, relDataType.precision)
    } else {
        relBuilder.cast(expr, relDataType.sqlTypeName)
    }

    override fun extraProjects(): List<RexInputRef> {
        return fieldsToGroup.mapIndexed { idx, _ ->
            relBuilder.field("z___grouping_$idx")
        }
    }
}
