/*
 * Builds two planner rules from fixed operand patterns: Project over Aggregate over Project for
 * AggregateProjectDistiller, and Aggregate over Filter for ForceProjectSpreadUnderAggregate. Each
 * pattern is the EMPTY config given an operand supplier. An anonymous ConfigDelegator subclass
 * then wraps the pattern with a description and overrides toRule so that the rule is constructed
 * with the wrapper itself as its config. Each call to a factory method creates a new wrapper and a
 * new rule.
 */
package com.valdavio.algebra.plan

import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelRule
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rel.core.Project
import org.apache.calcite.tools.RelBuilderFactory
import org.apache.calcite.util.ImmutableBeans

/**
 * HEP transformations built from delegating rule configs
 */
class Distillery {
    /**
     * Reports the fixed description and hands operands, builder factory and the with-methods to
     * the wrapped config. It is open so that a subclass can replace toRule.
     */
    open class ConfigDelegator(private val default: RelRule.Config, private val description: String) :
        RelRule.Config {
        override fun description(): String {
            return description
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
         * Delegates to the wrapped pattern config. The companion factories override this so that
         * the rule is built from the wrapper instead.
         */
        override fun toRule(): RelOptRule {
            return default.toRule()
        }

        /**
         * The result is derived from the wrapped config, not from this wrapper, so it loses both
         * the description and any toRule override.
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

    /**
     * The patterns are created once and shared by every call of the factory methods below.
     */
    companion object {
        // Project over Aggregate over Project
        private val PROJ_AGG_PROJ: RelRule.Config =
            RelRule.Config.EMPTY
                .withOperandSupplier { b0: RelRule.OperandBuilder ->
                    b0.operand(Project::class.java)
                        .oneInput { b1 ->
                            b1.operand(Aggregate::class.java)
                                .oneInput { b2 ->
                                    b2.operand(
                                        Project::class.java,
                                    ).anyInputs()
                                }
                        }
                }.`as`(
                    RelRule.Config::class.java,
                )

        // Aggregate over Filter
        private val AGG_FILTER: RelRule.Config =
            RelRule.Config.EMPTY
                .withOperandSupplier { b0: RelRule.OperandBuilder ->
                    b0.operand(
                        Aggregate::class.java,
                    ).oneInput { b1 ->
                        b1.operand(
                            Filter::class.java,
                        ).anyInputs()
                    }
                }.`as`(
                    RelRule.Config::class.java,
                )

        /**
         * Builds an [AggregateProjectDistiller] matching Project over Aggregate over Project.
         */
        fun aggProjDistillerRule(): AggregateProjectDistiller =
            object : ConfigDelegator(PROJ_AGG_PROJ, "AggregateProjectDistiller") {
                // Passes this wrapper rather than the bare pattern, so the rule receives the
                // "AggregateProjectDistiller" description together with the
                // Project/Aggregate/Project operands.
                override fun toRule(): AggregateProjectDistiller = AggregateProjectDistiller(this)
            }.toRule()

        /**
         * Builds a [ForceProjectSpreadUnderAggregate] matching Aggregate over Filter.
         */
        fun aggForceProjectSpread(): ForceProjectSpreadUnderAggregate =
            object : ConfigDelegator(AGG_FILTER, "AggProjectSpread") {
                // Same construction as above, with the Aggregate/Filter pattern and the
                // "AggProjectSpread" description.
                override fun toRule(): ForceProjectSpreadUnderAggregate = ForceProjectSpreadUnderAggregate(this)
            }.toRule()
    }
}
