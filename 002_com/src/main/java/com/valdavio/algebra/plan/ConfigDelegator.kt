/*
 * Wraps a GeneralizeArrayAggConfig so that it reports its own fixed description, while the
 * dialect, operand supplier, builder factory and rule building all come from the wrapped config.
 */
package com.valdavio.algebra.plan

import com.valdavio.dialects.HTDialect
import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelRule
import org.apache.calcite.tools.RelBuilderFactory
import org.apache.calcite.util.ImmutableBeans

internal open class ConfigDelegator(
    private val default: GeneralizeArrayAggConfig,
    private val description: String
) : GeneralizeArrayAggConfig {
    override fun description(): String {
        return description
    }

    override fun htDialect(): HTDialect {
        return default.htDialect()
    }

    @ImmutableBeans.Property
    override fun operandSupplier(): RelRule.OperandTransform {
        return default.operandSupplier()
    }

    @ImmutableBeans.Property
    override fun relBuilderFactory(): RelBuilderFactory {
        return default.relBuilderFactory()
    }

    /**
     * Returns the wrapped config's rule, so that rule does not see this wrapper's description
     * unless a subclass overrides toRule.
     */
    override fun toRule(): RelOptRule {
        return default.toRule()
    }

    /**
     * The with-methods return configs derived from the wrapped default, so their results drop this
     * wrapper's description.
     */
    override fun withDescription(description: String?): RelRule.Config {
        return default.withDescription(description)
    }

    override fun withOperandSupplier(operandSupplier: RelRule.OperandTransform): RelRule.Config {
        return default.withOperandSupplier(operandSupplier)
    }

    override fun withRelBuilderFactory(relBuilderFactory: RelBuilderFactory): RelRule.Config {
        return default.withRelBuilderFactory(relBuilderFactory)
    }
}
