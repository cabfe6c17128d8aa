package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.rel.core.RelFactories
import org.apache.calcite.rel.rules.ProjectMergeRule

/**
 * Retrieve bloat merge rules _during_ rule execution
 */
class CustomBloatMergeRule {
    companion object {
        /**
         * 1 shl 18 is 262144. This bloat applies whenever withCustomBloat is not running.
         */
        private var BLOAT = 1 shl 18
        private var projectMergeRuleWithCustomBloat: RelOptRule = makeCustomBloatMergeRule(BLOAT)

        // Note the mutability
        fun bloatMergeRule(): RelOptRule = projectMergeRuleWithCustomBloat

        val bloat: Int
            get() = BLOAT

        private fun makeCustomBloatMergeRule(bloat: Int): RelOptRule =
            ProjectMergeRule.Config.DEFAULT
                .withBloat(bloat)
                .withForce(true)
                .withRelBuilderFactory(RelFactories.LOGICAL_BUILDER)
                .toRule()

        /**
         * Runs [doFn] with the project merge rule rebuilt for [bloat],
         * restoring the previous bloat and rule afterwards.
         */
        fun <T> withCustomBloat(bloat: Int, doFn: () -> T) {
            // The rule is rebuilt before BLOAT changes. The finally rebuilds from the saved value
            // even if doFn throws, and nested calls unwind in order because each saves the bloat
            // it found.
            projectMergeRuleWithCustomBloat = makeCustomBloatMergeRule(bloat)
            val originalBloat = BLOAT
            BLOAT = bloat
            try {
                doFn()
            } finally {
                BLOAT = originalBloat
                projectMergeRuleWithCustomBloat = makeCustomBloatMergeRule(BLOAT)
            }
        }
    }
}
