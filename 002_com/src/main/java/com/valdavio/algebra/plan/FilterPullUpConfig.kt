/*
 * Extends the rule config with a single boolean setting, dateRexesOnly.
 */
package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelRule

interface FilterPullUpConfig : RelRule.Config {
    fun dateRexesOnly(): Boolean
}
