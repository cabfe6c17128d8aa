/*
 * Rewrites a Calcite logical plan whose aggregates carry several grouping sets, leaving the actual
 * reshaping to subclass hooks. rewrite walks the tree bottom-up with a RelShuttle. An aggregate
 * with more than one group set raises a shared flag, so that projects and the next sort visited
 * above it are passed to the subclass, and that sort clears the flag. A project directly over an
 * aggregate can be rebuilt through the shared RelBuilder, with its field refs remapped by
 * reMapFieldRef. If any filter was seen, a Hep pass afterwards pushes filters back under projects.
 */
package com.valdavio.algebra

import org.apache.calcite.plan.hep.HepPlanner
import org.apache.calcite.plan.hep.HepProgramBuilder
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rel.logical.LogicalSort
import org.apache.calcite.rel.rules.CoreRules
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.tools.FrameworkConfig
import org.apache.calcite.tools.RelBuilder

abstract class BaseSubtotalRewriter(
    config: FrameworkConfig,
    protected val fieldsToGroup: List<String>,
) {
    protected val relBuilder: RelBuilder = RelBuilder.create(config)

    /**
     * Set by a multi-group-set aggregate and cleared only by the next sort. It is instance state,
     * so without a sort above the aggregate it stays true into the next rewrite call.
     */
    var mustAugmentSortsForSubtotalsOnNextSort = false
    /**
     * Subclasses return true to have a project sitting directly on an aggregate rebuilt with
     * relBuilder instead of being copied by the default shuttle.
     */
    protected open val projectRequiresTypeAdapting = false

    abstract fun handleAggregateWithGroupSets(aggregate: LogicalAggregate): RelNode

    abstract fun handleSortAboveGroupSetsAggregate(sort: LogicalSort): RelNode

    abstract fun handleProjectAboveGroupSetsAggregate(project: LogicalProject): RelNode

    /**
     * Identity by default; an override maps an index taken from the aggregate's grouping position
     * to its position in the rewritten input.
     */
    protected open fun reMapFieldRef(fieldIndex: Int) = fieldIndex

    fun rewrite(relNode: RelNode): RelNode {
        var hasFilter = false
        val transformed = relNode.accept(object : RelShuttleImpl() {

            override fun visit(aggregate: LogicalAggregate): RelNode {
                // Children are visited first, so nested aggregates are rewritten before the one
                // above them.
                val originalAggregate = super.visit(aggregate) as LogicalAggregate
                // ROLLUP(a, b), for example, yields three group sets ({a,b}, {a}, {}), so it takes
                // this branch.
                return if (originalAggregate.groupSets.size > 1) {
                    mustAugmentSortsForSubtotalsOnNextSort = true
                    handleAggregateWithGroupSets(originalAggregate)
                } else {
                    originalAggregate
                }
            }


            override fun visit(project: LogicalProject): RelNode {
                val input = project.input
                val visited = if (
                    input is LogicalAggregate &&
                    projectRequiresTypeAdapting
                ) {
                    // Calls the aggregate override above directly, so the flag is already set
                    // before the project expressions are chosen below.
                    val transformedInput = this.visit(input)

                    relBuilder.push(transformedInput)
                    val projects = if (mustAugmentSortsForSubtotalsOnNextSort) {
                        // if we're augmenting but the group's don't match between this project and the wrapped aggregate
                        // the refs base their refs off of their grouping position under the wrapped agg but we need them to
                        // reflect the layout in the new wrapping project, so update them here as well
                        project.projects.map {
                            it.accept(object : RexShuttle() {
                                override fun visitInputRef(inputRef: RexInputRef): RexNode {
                                    // The field is resolved against transformedInput, which was
                                    // pushed onto the builder, so the remapped index must fit that
                                    // new layout.
                                    return relBuilder.field(reMapFieldRef(inputRef.index))
                                }
                            })
                        }
                    } else {
                        project.projects
                    }

                    // Reuses the old field names so parents still see the same column names.
                    relBuilder.project(projects, project.rowType.fieldNames)
                    relBuilder.build()
                } else {
                    super.visit(project)
                }
                // Applies to any project visited while the flag is up, not only one directly over
                // the aggregate.
                return if (mustAugmentSortsForSubtotalsOnNextSort) {
                    handleProjectAboveGroupSetsAggregate(visited as LogicalProject)
                } else {
                    visited
                }
            }

            override fun visit(filter: LogicalFilter): RelNode {
                hasFilter = true
                return super.visit(filter)
            }

            override fun visit(sort: LogicalSort): RelNode {
                val originalSort = super.visit(sort) as LogicalSort
                return if (mustAugmentSortsForSubtotalsOnNextSort) {
                    // Cleared before the hook runs, so only the first sort above a grouping-sets
                    // aggregate is augmented.
                    mustAugmentSortsForSubtotalsOnNextSort = false
                    handleSortAboveGroupSetsAggregate(originalSort)
                } else {
                    originalSort
                }
            }

        })

        // if there's a filter, push it back below the project so it sits on top of the aggregate
        return  if (hasFilter) {
            moveFiltersBackOnTopOfAggs(transformed)
        } else {
            transformed
        }
    }

    private fun moveFiltersBackOnTopOfAggs(transformed: RelNode): RelNode {
        // FILTER_PROJECT_TRANSPOSE moves a filter under its project, then PROJECT_MERGE and
        // FILTER_MERGE collapse the stacked projects and filters this leaves.
        val filterFlipperProg = HepProgramBuilder()
            .addRuleInstance(CoreRules.FILTER_PROJECT_TRANSPOSE)
            .addRuleInstance(CoreRules.PROJECT_MERGE)
            .addRuleInstance(CoreRules.FILTER_MERGE)
            .build()
        val filterFlipperPlanner = HepPlanner(filterFlipperProg).apply {
            setRoot(transformed)
        }
        return filterFlipperPlanner.findBestExp()
    }

    companion object {
        // replaces the single input ref in rexToFindSubIn with rexToSubstitute
        fun projectAboveAggSubSingleRef(
            rexToFindSubIn: RexNode,
            rexToSubstitute: RexNode,
        ): RexNode = rexToFindSubIn.accept(object : RexShuttle() {
            // State of this one shuttle instance: a second input ref in the same expression
            // throws, and an expression with no ref comes back unchanged.
            var seenRef = false
            override fun visitInputRef(inputRef: RexInputRef): RexNode {
                if (seenRef) {
                    throw AssertionError("projects above aggs should only have single refs in their grouping fields")
                }

                seenRef = true
                return rexToSubstitute
            }
        })
    }
}
