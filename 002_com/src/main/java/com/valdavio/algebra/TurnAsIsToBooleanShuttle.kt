/*
 * Rebuilds expressions with the supplied RelBuilder, replacing AS_IS operator calls with
 * BOOLEAN_AS_IS calls that keep the original operands.
 */
package com.valdavio.algebra

import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.tools.RelBuilder

/**
 * Turns any AS_IS internal function calls into a boolean type
 */
internal class TurnAsIsToBooleanShuttle(
    private val relBuilder: RelBuilder
) : RexShuttle() {
    /**
     * Only the visited call itself and the first operand of FIRST are rewritten, and other calls
     * come back unchanged with their operands unvisited.
     */
    override fun visitCall(call: RexCall): RexNode =
        if (call.operator is Calcite.AsIsOperator)
            relBuilder.call(Calcite.BOOLEAN_AS_IS, call.operands)
        else if (call.operator == Calcite.FIRST) {
            val visitedFirstOp = call.operands.first().accept(this)
            relBuilder.call(call.operator, listOf(visitedFirstOp) + call.operands.drop(1))
        } else
            call
}
