/*
 * Factories for the normalizing planner rules. The filter rule and the project-above-aggregate
 * rule run FilterNormalizer or ProjectNormalizer on the matched node, and they register a result
 * only when the normalizer reports work done. The aggregate-on-project rule builds a
 * NormalizeConfig carrying its settings and turns it into a NormalizeAggOnProjRule. The
 * project-above-aggregate rule leaves alone any project that the aggregate-on-project rule
 * re-transformed, so the two rules do not undo each other.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite.DateOperatorWithRollupability
import com.valdavio.dialects.HTDialect
import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef

/**
 * The rules that bring dates, yes/no fields and filters into one normal form, so that a query and
 * a materialization written differently can still be matched.
 */
object Normalizing {
    /**
     * Filters: a date operator on the column side is replaced by its raw date (FilterNormalizer).
     */
    fun normalizeFilterRule(htDialect: HTDialect, convertLookeryDates: Boolean): RelOptRule =
        object : RelOptRule(operand(Filter::class.java, any()), "NormalizeFilterRule") {
            override fun onMatch(call: RelOptRuleCall) {
                val normalizer = FilterNormalizer(call.rel(0), call.builder(), htDialect)
                val normalized = normalizer.normalize(convertLookeryDates)
                // filterWorkDone is read after normalize, so normalize must run first, and when
                // nothing changed the planner gets no new node.
                if (normalizer.filterWorkDone) call.transformTo(normalized)
            }
        }

    /**
     * An Aggregate over a Project: the project's dates are normalized below the aggregate and, with
     * reTransform, turned back into their select strings above it.
     */
    fun aggOnProjRule(reTransform: Boolean, htDialect: HTDialect, convertLookeryDates: Boolean): RelOptRule {
        val settings = NormalizeConfig.NormalizeSettings(reTransform, htDialect, convertLookeryDates)
        // The operand tree is an Aggregate with one input that is a Project, and as views the
        // empty config as a NormalizeConfig.
        val aggOnProj = RelRule.Config.EMPTY
            .withOperandSupplier { b0 ->
                b0.operand(Aggregate::class.java).oneInput { b1 -> b1.operand(Project::class.java).anyInputs() }
            }
            .`as`(NormalizeConfig::class.java)
        // This object is both the config and the rule factory. It supplies normalizeSettings and
        // builds the rule from itself, while the remaining config members come from
        // Distillery.ConfigDelegator over aggOnProj.
        return object : Distillery.ConfigDelegator(aggOnProj, "NormalizeAggOnProjRule"), NormalizeConfig {
            override fun normalizeSettings() = settings
            override fun toRule(): NormalizeAggOnProjRule = NormalizeAggOnProjRule(this)
        }.toRule()
    }

    /**
     * A Project over an Aggregate is normalized the same way, except for the select strings that
     * aggOnProjRule put back above the aggregate (a date operator straight on an aggregate column).
     */
    fun projectAboveAggRule(htDialect: HTDialect): RelOptRule =
        object : RelOptRule(operand(Project::class.java, operand(Aggregate::class.java, any())), "NormalizeProjectAboveAggRule") {
            override fun onMatch(call: RelOptRuleCall) {
                val project = call.rel<Project>(0)
                // A date operator whose first operand is a bare input ref, sitting straight on an
                // aggregate output column, marks a project re-transformed by aggOnProjRule, and
                // normalizing it again would undo that.
                val reTransformed = project.projects.any {
                    it is RexCall && it.op is DateOperatorWithRollupability && it.operands.firstOrNull() is RexInputRef
                }
                if (reTransformed) return
                val normalizer = ProjectNormalizer(project, call.builder(), htDialect)
                // All three switches are off, and the second value of the result is not used.
                val (normalized, _) = normalizer.normalize(false, false, false)
                // As in the filter rule, projectWorkDone is only meaningful after normalize has
                // run.
                if (normalizer.projectWorkDone) call.transformTo(normalized)
            }
        }
}
