/*
 * Rewrites a LogicalProject over a LogicalFilter so that calls appearing in both are computed
 * once, in a new project beneath the filter, and referenced by field from above. onMatch records
 * every call in the project and picks the outermost filter calls that match one. It appends those
 * calls to a pass-through projection of the filter input, then rewrites the filter and project
 * with a shuttle that swaps them for field references. If the transpose flag is set and the filter
 * only reads fields the top project passes through as plain refs, the filter is rebuilt above that
 * project. The companion builds the rule from a delegating config.
 */
package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.tools.RelBuilderFactory
import org.apache.calcite.util.ImmutableBeans

/**
 * Extracts expressions that the project and the filter below it have in common
 * into a new project under the filter, so they are computed once, then
 * optionally moves the filter above the rewritten project.
 *
 * input
 *   project {a + b, c * d}
 *   filter {a + b = 1}
 *
 * output
 *   project {$n, c * d}
 *   filter {$n = 1}
 *   project {<input fields>, a + b}
 *
 * where $n refers to the extracted a + b.
 */
class ProjectFilterExtractCommonExprsRule(c: ProjectFilterExtractCommonExprsRuleConfig) : RelRule<ProjectFilterExtractCommonExprsRuleConfig>(c) {

    /**
     * Read once from the config when the rule is constructed.
     */
    private val transposeIfPossible = c.transposeIfPossible()

    override fun onMatch(call: RelOptRuleCall) {
        val origProject = call.rel<Project>(0)
        val filter = call.rel<Filter>(1)

        // A null value means the call was seen in the project but not extracted; an Int is the
        // call's field index in the new bottom project.
        val subExprs = mutableMapOf<RexCall, Int?>()
        val rexesToProject = mutableListOf<RexNode>()

        // Visits every call in the project, nested ones included, so a shared call found deep
        // inside a project expression still counts.
        origProject.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
                subExprs[call] = null
                return super.visitCall(call)
            }
        })

        filter.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
                // A match returns without descending, so only the outermost shared call is
                // extracted, not its subcalls.
                return if (call in subExprs) {
                    // Extracted calls follow the filter input's fields; with 3 input fields, the
                    // first gets index 3 and the second gets index 4.
                    subExprs[call] = filter.input.rowType.fieldCount + rexesToProject.size
                    rexesToProject += call
                    call
                } else {
                    super.visitCall(call)
                }
            }
        })

        // No shared call means nothing to rewrite, so no alternative is registered.
        if (rexesToProject.isEmpty()) {
            return
        }

        val relBuilder = call.builder().apply {
            push(filter.input)
            // Input fields come first at their original positions, so existing input refs in the
            // filter and project stay valid over this project.
            project(fields() + rexesToProject)
        }

        val bottomProject = relBuilder.build()

        val transformerToIndexRefs = object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
                val index = subExprs[call]
                // A null index means the call is only in the project, so its operands are visited
                // instead. For example, (a + b) * 2 with a + b extracted at 3 becomes $3 * 2.
                return if (index != null) {
                    RexInputRef(index, call.type)
                } else {
                    super.visitCall(call)
                }
            }
        }

        // The filter keeps the bottom project's row type, so the top project's refs resolve
        // against the same fields.
        val newFilter = filter.copy(filter.traitSet, listOf(bottomProject)).accept(transformerToIndexRefs) as LogicalFilter
        val topProject = origProject.copy(origProject.traitSet, listOf(newFilter)).accept(transformerToIndexRefs) as LogicalProject

        if (transposeIfPossible) {
            // Null means some condition field is not passed through by the top project, so the
            // untransposed plan is used.
            val remappedFilterCondition = tryRemapFilterOnProject(newFilter, topProject)
            if (remappedFilterCondition != null) {
                with(relBuilder) {
                    push(bottomProject)
                    // The filter reads the top project's output, which is why its condition must
                    // be renumbered first.
                    project(topProject.projects)
                    filter(remappedFilterCondition)
                }
                return call.transformTo(relBuilder.build())
            }
        }

        call.transformTo(topProject)
    }

    private fun tryRemapFilterOnProject(filterToPush: LogicalFilter, projectToPushPast: LogicalProject): RexNode? {
        // No pulling filter up, only upper project refs are available
        val availableRefs = projectToPushPast.projects.mapIndexedNotNull { index, rexNode ->
            if (rexNode is RexInputRef) rexNode.index to index else null
        }.toMap()

        try {
            return filterToPush.condition.accept(object : RexShuttle() {
                override fun visitInputRef(inputRef: RexInputRef): RexNode {
                    val remapped = availableRefs[inputRef.index]
                    // Throwing stops the walk at the first unavailable ref instead of finishing a
                    // condition that would be discarded.
                    remapped ?: throw MissingRef()
                    return RexInputRef(remapped, inputRef.type)
                }
            })
        } catch (ref: MissingRef) {
            return null
        }
    }

    /**
     * Used only as an early exit from the shuttle in tryRemapFilterOnProject.
     */
    private class MissingRef : Exception()

    companion object {
        /**
         * Matches a LogicalProject whose single input is a LogicalFilter.
         */
        private val PROJ_AGG = RelRule.Config.EMPTY.withOperandSupplier { b0 ->
            b0.operand(LogicalProject::class.java).oneInput { b1 ->
                b1.operand(LogicalFilter::class.java).anyInputs()
            }
        }.`as`(ProjectFilterExtractCommonExprsRuleConfig::class.java)

        /**
         * Overrides the flag and toRule, so the rule built here gets this delegator as its config.
         */
        fun rule(transposeIfPossible: Boolean) = object : ConfigDelegator(PROJ_AGG, "GeneralizeArraySlicesAndArrayAggsProjectAggregateRule") {
            override fun transposeIfPossible() = transposeIfPossible
            override fun toRule() = ProjectFilterExtractCommonExprsRule(this)
        }.toRule()
    }

    /**
     * Forwards everything to the delegate except description, which returns the given text; the
     * with methods return the delegate's result, not a delegator.
     */
    private open class ConfigDelegator(private val delegate: ProjectFilterExtractCommonExprsRuleConfig,
                                       private val descriptionText: String) :
        ProjectFilterExtractCommonExprsRuleConfig {
        override fun withRelBuilderFactory(factory: RelBuilderFactory): RelRule.Config {
            return delegate.withRelBuilderFactory(factory)
        }

        @ImmutableBeans.Property
        override fun relBuilderFactory(): RelBuilderFactory {
            return delegate.relBuilderFactory()
        }

        override fun withDescription(description: String?): RelRule.Config {
            return delegate.withDescription(description)
        }

        override fun description(): String {
            return descriptionText
        }

        override fun withOperandSupplier(transform: RelRule.OperandTransform): RelRule.Config {
            return delegate.withOperandSupplier(transform)
        }

        @ImmutableBeans.Property
        override fun operandSupplier(): RelRule.OperandTransform {
            return delegate.operandSupplier()
        }

        override fun toRule(): RelOptRule {
            return delegate.toRule()
        }

        override fun transposeIfPossible(): Boolean {
            return delegate.transposeIfPossible()
        }
    }
}
