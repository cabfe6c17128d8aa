/*
 * Planner rule on a Filter that rewrites comparisons between a DB-to-query timezone conversion and
 * a constant, so that the inverted conversion is applied to the constant instead. A RexShuttle
 * walks the condition and checks each two-operand comparison in both orientations. The conversion
 * operator's own invert builds the new constant side. The filter is replaced only if its condition
 * changed.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite.InTzDBToQryOp
import org.apache.calcite.plan.RelOptRule
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.rex.RexUtil
import org.apache.calcite.sql.SqlKind

/**
 * In a filter's comparisons of a DB-to-query timezone conversion with a constant, the conversion
 * moves to the constant side, inverted (query-to-DB): inTzDBToQry(col) >= c becomes
 * col >= inTzQryToDB(c). The column is then compared as stored.
 */
class FilterTimezoneConditionInvertRule private constructor() :
    RelOptRule(operand(Filter::class.java, any()), "FilterTimezoneConditionInvertRule") {

    override fun onMatch(call: RelOptRuleCall) {
        val filter = call.rel<Filter>(0)
        val relBuilder = call.builder()
        val inverted = filter.condition.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
                // Non-comparisons and calls of another arity are recursed into, so comparisons
                // nested under AND or OR are still found. A two-operand comparison, whether
                // matched or not, is not visited further.
                if (call.kind !in COMPARISONS || call.operands.size != 2) return super.visitCall(call)
                val (left, right) = call.operands
                return when {
                    // Conversion on the left: the operator stays, the conversion's first operand
                    // becomes the left side, and the inverted conversion of the constant becomes
                    // the right side.
                    isTzConversion(left) && RexUtil.isConstant(right) ->
                        relBuilder.call(call.op, (left as RexCall).operands[0], invert(left, right))
                    // The mirror case, with the constant on the left: both sides keep their
                    // positions, so the operator keeps its direction.
                    isTzConversion(right) && RexUtil.isConstant(left) ->
                        relBuilder.call(call.op, invert(right as RexCall, left), right.operands[0])
                    else -> call
                }
            }

            private fun invert(tzCall: RexCall, constant: RexNode) =
                (tzCall.op as InTzDBToQryOp).invert(relBuilder, tzCall, constant)
        })
        // An unchanged condition means nothing matched, and skipping transformTo keeps the planner
        // from registering the same filter again.
        if (inverted != filter.condition) {
            call.transformTo(filter.copy(filter.traitSet, filter.input, inverted))
        }
    }

    /**
     * Only three-operand calls of this operator are inverted, and all other calls stay as they
     * are.
     */
    private fun isTzConversion(rex: RexNode) = rex is RexCall && rex.op is InTzDBToQryOp && rex.operands.size == 3

    companion object {
        private val COMPARISONS = setOf(
            SqlKind.EQUALS, SqlKind.NOT_EQUALS, SqlKind.LESS_THAN, SqlKind.LESS_THAN_OR_EQUAL,
            SqlKind.GREATER_THAN, SqlKind.GREATER_THAN_OR_EQUAL,
        )

        @JvmField
        val INSTANCE = FilterTimezoneConditionInvertRule()
    }
}
