/*
 * Holder for a factory that builds the ProjectJoinTransposeRule from its default config, with a
 * new rule instance made on every call to rule.
 */
package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.rel.rules.ProjectJoinTransposeRule

/**
 * Pushes a Project's expressions down into the inputs of the Join below it, so that the grouping
 * set rules find the projected columns next to the tables they come from.
 */
class ProjectJoinPushProjectsRule {
    companion object {
        fun rule(): RelOptRule = ProjectJoinTransposeRule.Config.DEFAULT.toRule()
    }
}
