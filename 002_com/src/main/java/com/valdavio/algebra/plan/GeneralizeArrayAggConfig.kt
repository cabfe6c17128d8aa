/*
 * Rule config interface that adds the dialect the GeneralizeArraySlicesAndArrayAggs rules read
 * when they write array aggregates.
 */
package com.valdavio.algebra.plan

import com.valdavio.dialects.HTDialect
import org.apache.calcite.plan.RelRule

/**
 * Config for the GeneralizeArraySlicesAndArrayAggs rules: the dialect the generalized array
 * aggregates are written for.
 */
interface GeneralizeArrayAggConfig : RelRule.Config {
    fun htDialect(): HTDialect
}
