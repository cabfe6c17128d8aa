/*
 * Rewrites a plan's expressions for a target dialect, depending on whether it supports booleans.
 * visit lets the inherited shuttle process the inputs first, then runs a RexShuttle over the
 * node's own expressions. Each call is rewritten, passed through convertInToOr, and only then are
 * its operands visited.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelHomogeneousShuttle
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexLiteral
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.type.SqlTypeFamily
import org.apache.calcite.tools.RelBuilder

class SurfaceLevelDialectFixupsShuttle(
    private val visitor: SqlVisitor,
    private val supportsBooleans: Boolean,
    private val relBuilder: RelBuilder,
) : RelHomogeneousShuttle() {
    override fun visit(relNode: RelNode): RelNode {
        val visited = super.visit(relNode)
        return visited.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
                val result = if (supportsBooleans) {
                    // IS_TRUE(x) becomes CASE(x, TRUE, FALSE) and IS_NOT_TRUE swaps the branches,
                    // so a null x gives FALSE and TRUE respectively.
                    if (call.op == SqlStdOperatorTable.IS_TRUE) {
                        relBuilder.call(
                            SqlStdOperatorTable.CASE,
                            call.operands.first(),
                            relBuilder.literal(true),
                            relBuilder.literal(false)
                        )
                    } else if (call.op == SqlStdOperatorTable.IS_NOT_TRUE) {
                        relBuilder.call(
                            SqlStdOperatorTable.CASE,
                            call.operands.first(),
                            relBuilder.literal(false),
                            relBuilder.literal(true)
                        )
                    } else call
                } else {
                    // Numeric yes/no arguments are compared against 1; everything else falls back to the
                    // constant-boolean rewrites below.
                    if (call.op == Calcite.TO_YES_NO && call.operands.first().type.family === SqlTypeFamily.NUMERIC) {
                        // For example TO_YES_NO(n, a, b) becomes TO_YES_NO(n = 1, a, b), because
                        // the comparison is inserted at index 0 ahead of the other operands.
                        val firstOperand =
                            relBuilder.equals(call.operands.first(), relBuilder.literal(1))
                        val list: MutableList<RexNode> = ArrayList(call.operands.drop(1))
                        list.add(0, firstOperand)
                        relBuilder.call(call.op, list)
                    } else {
                        // Without boolean support, calls known to be constant become comparisons:
                        // 1 = 1 for true, 1 = 0 for false.
                        if (call.isAlwaysTrue) {
                            relBuilder.equals(relBuilder.literal(1), relBuilder.literal(1))
                        } else if (call.isAlwaysFalse) {
                            relBuilder.equals(relBuilder.literal(1), relBuilder.literal(0))
                        } else {
                            call
                        }
                    }
                }
                // A null from convertInToOr means no rewrite applied, so the branch result is
                // kept; the cast expects each branch to yield a RexCall.
                val fixedCall = visitor.convertInToOr(result as RexCall, relBuilder) ?: result
                // The operands of the rewritten call are then visited, so nested calls and
                // literals get the same rewrites.
                return super.visitCall(fixedCall as RexCall)
            }

            // Bare TRUE and FALSE literals get the same 1 = 1 and 1 = 0 forms; with boolean
            // support literals are left unchanged.
            override fun visitLiteral(literal: RexLiteral): RexNode {
                return when {
                    !supportsBooleans && literal.isAlwaysTrue -> relBuilder.equals(
                        relBuilder.literal(
                            1
                        ), relBuilder.literal(1)
                    )

                    !supportsBooleans && literal.isAlwaysFalse -> relBuilder.equals(
                        relBuilder.literal(
                            1
                        ), relBuilder.literal(0)
                    )

                    else -> super.visitLiteral(literal)
                }
            }
        })
    }
}
