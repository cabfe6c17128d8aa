/*
 * Rewrites every IS TRUE and IS NOT TRUE call in a rex tree into an equivalent CASE with boolean
 * literal branches. A RexShuttle rewrites each call's operands first and then the call itself, so
 * nested matches are handled in one pass. htDialect is not read.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.rex.RexBuilder
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.type.SqlTypeFactoryImpl

/**
 * For a dialect with booleans (the caller checks htDialect.supportsBooleans()): IS TRUE and
 * IS NOT TRUE, at any depth of rex, become CASE(x, TRUE, FALSE) and CASE(x, FALSE, TRUE), which
 * map a null x the same way and are written as plain boolean CASEs.
 */
@Suppress("UNUSED_PARAMETER")
internal fun convertCaseRexToBooleansCase(htDialect: HTDialect, rex: RexNode): RexNode {
    // A new builder over Calcite's default type system is made on every call, and it is used only
    // to make the CASE call and its two literals.
    val rexBuilder = RexBuilder(SqlTypeFactoryImpl(org.apache.calcite.rel.type.RelDataTypeSystem.DEFAULT))
    return rex.accept(object : RexShuttle() {
        override fun visitCall(call: RexCall): RexNode {
            // Children are rewritten first, so an IS TRUE inside another IS TRUE's operand is
            // already a CASE by the time the outer one is built.
            val visited = super.visitCall(call)
            // isTrue picks the THEN branch: IS TRUE x gives CASE(x, TRUE, FALSE) and IS NOT TRUE x
            // gives CASE(x, FALSE, TRUE), while any other call is returned unchanged.
            val isTrue = when ((visited as? RexCall)?.op) {
                SqlStdOperatorTable.IS_TRUE -> true
                SqlStdOperatorTable.IS_NOT_TRUE -> false
                else -> return visited
            }
            return rexBuilder.makeCall(
                SqlStdOperatorTable.CASE,
                (visited as RexCall).operands.first(),
                rexBuilder.makeLiteral(isTrue),
                rexBuilder.makeLiteral(!isTrue),
            )
        }
    })
}
