package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelRule

/**
 * Config for ProjectFilterExtractCommonExprsRule, adding whether the filter may be moved above the
 * rewritten project.
 */
interface ProjectFilterExtractCommonExprsRuleConfig : RelRule.Config {
    /**
     * Whether to move the filter above the rewritten project when its condition only
     * uses columns that the project passes through unchanged.
     *
     * Otherwise, the result plan has the original project above the filter, and the
     * extracted expressions are projected below the filter.
     */
    fun transposeIfPossible(): Boolean
}
