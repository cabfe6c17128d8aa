/*
 * Supplies a RelBuilder configuration transform that turns off pruning of unused aggregate inputs.
 */
package com.valdavio.algebra

import org.apache.calcite.tools.RelBuilder
import java.util.function.UnaryOperator

internal object SqlVisitorConstructRelForRequestRelBuilder1 : UnaryOperator<RelBuilder.Config> {
    override fun apply(c: RelBuilder.Config): RelBuilder.Config {
        return c.withPruneInputOfAggregate(false)
    }
}
