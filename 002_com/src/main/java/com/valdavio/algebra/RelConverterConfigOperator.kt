package com.valdavio.algebra

import java.util.function.UnaryOperator

import org.apache.calcite.tools.RelBuilder

/**
 * Configures the RelBuilder used for relational conversion: join conditions are not
 * pushed down, and limits and values are not simplified.
 */
internal object RelConverterConfigOperator : UnaryOperator<RelBuilder.Config> {
    override fun apply(
        c: RelBuilder.Config
    ): RelBuilder.Config {
        // The builder is kept from moving join conditions or rewriting limits and value rows, so
        // the built plan keeps the shape it was given.
        return c
            .withPushJoinCondition(false)
            .withSimplifyLimit(false)
            .withSimplifyValues(false)
    }
}
