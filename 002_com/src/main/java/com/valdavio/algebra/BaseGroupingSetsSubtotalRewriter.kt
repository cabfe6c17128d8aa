package com.valdavio.algebra

import java.math.BigDecimal
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rel.logical.LogicalSort
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.GROUPING
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.tools.RelBuilder

abstract class BaseGroupingSetsSubtotalRewriter(
    config: FrameworkConfig,
    fieldsToGroup: List<String>,
) : BaseSubtotalRewriter(config, fieldsToGroup) {
    override fun handleProjectAboveGroupSetsAggregate(project: LogicalProject) =
        project.run {
            // The project is rebuilt on its input, keeping its field names and appending the extra
            // projections and the z___grouping column.
            relBuilder.push(getInput(0))
            val simulatedGroupingFunction = relBuilder.field("z___grouping")
            relBuilder.project(projects + extraProjects() + simulatedGroupingFunction, rowType.fieldNames)
        }.build()

    /**
     * List of extra projections to add (after the normal projections) in the above function.
     * Default implementation does nothing
     */
    protected open fun extraProjects() = emptyList<RexInputRef>()

    /**
     * When there is a sort after the aggregate, each sorted field to group is preceded by its grouping indicator.
     * Fields to group that are missing from the original sort are appended to its end, each after its grouping indicator.
     */
    override fun handleSortAboveGroupSetsAggregate(sort: LogicalSort) =
        sort.run {
            val sortNodes = mutableListOf<RexNode>()
            // Starts with every field-to-group index; those the sort already covers are removed,
            // and the rest are appended after the original keys.
            val groupFieldsNeedingSort: MutableList<Int> = fieldsToGroup.mapIndexed { index, _ -> index }.toMutableList()
            relBuilder.push(getInput(0))
            // Sort keys with an index below fieldsToGroup.size count as fields to group, so those
            // fields must be the leading columns.
            relBuilder.fields(sort.collation).forEachIndexed { idx, sortRef ->
                if (sort.collation.fieldCollations[idx].fieldIndex < fieldsToGroup.size) {
                    // order by grouping when referencing a field to group
                    sortNodes.add(
                        groupingIndicatorForIdxForSort(
                            sort.collation.fieldCollations[idx].fieldIndex,
                            relBuilder,
                        ),
                    )
                    // This removes by value, not by position, because the element type is Int.
                    groupFieldsNeedingSort.remove(sort.collation.fieldCollations[idx].fieldIndex)
                }
                // The original key follows its indicator, so rows split by grouping first and then
                // keep their original order.
                sortNodes.add(sortRef)
            }

            groupFieldsNeedingSort.forEach { groupFieldIdx ->
                sortNodes.add(groupingIndicatorForIdxForSort(groupFieldIdx, relBuilder))
                sortNodes.add(relBuilder.field(groupFieldIdx))
            }

            // -1 means no offset or fetch; a non-literal offset or fetch also falls back to -1.
            relBuilder.sortLimit(
                sort.offset?.let { (it as? RexLiteral)?.getValueAs(BigDecimal::class.java)?.toInt() } ?: -1,
                sort.fetch?.let { (it as? RexLiteral)?.getValueAs(BigDecimal::class.java)?.toInt() } ?: -1,
                sortNodes,
            )
        }.build()

    protected open fun groupingIndicatorForIdxForSort(
        idx: Int,
        relBuilder: RelBuilder,
    ): RexNode {
        // The indicator is read from a Project on top of the stack; an identity projection is
        // added when there is none.
        if (relBuilder.peek() !is Project) {
            relBuilder.project(relBuilder.fields(), relBuilder.peek().rowType.fieldNames, true)
        }
        val project = relBuilder.peek() as Project
        val projectRex = project.projects[idx]
        val refForGrouping =
            (CustomizedSqlConverter.singleInputRefFor(projectRex))
                ?: throw AssertionError("The project here should reference exactly one field in the grouping, instead had $projectRex")
        // make sure the field is reference-able in the current input, and add one if necessary
        var inputRefInProject = project.projects.indexOf(refForGrouping)
        // The old project is popped and rebuilt with the field reference appended, so its index is
        // the old size, e.g. 4 projects put it at 4.
        if (inputRefInProject == -1) {
            inputRefInProject = project.projects.size
            relBuilder.build()
            relBuilder.push(project.input)
            relBuilder.project(project.projects + refForGrouping, project.rowType.fieldNames)
        }
        // GROUPING is applied to the underlying field reference, not to the projected expression.
        return relBuilder.call(GROUPING, relBuilder.field(inputRefInProject))
    }
}
