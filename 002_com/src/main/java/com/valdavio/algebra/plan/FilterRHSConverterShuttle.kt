/*
 * Runs after DateFilterLHSConverterShuttle and works bottom-up. It deconverts
 * DeconvertibleDateFilter calls and reduces timezone and datatype conversion calls to their first
 * operand. Any subtree equal to the converted raw date is left untouched.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.tools.RelBuilder

/**
 * Pairs with [DateFilterLHSConverterShuttle]
 */
class FilterRHSConverterShuttle internal constructor(val rawConvertedDate: RexNode, val relBuilder: RelBuilder) :
    RexShuttle() {
    override fun visitCall(call: RexCall): RexNode {
        // The comparison uses equality, so any call equal to the converted date is returned
        // unvisited.
        if (call == rawConvertedDate) {
            return call
        }
        val op = call.op
        // Children are rewritten first, so each check below sees operands that are already
        // converted.
        val superResult: RexCall = super.visitCall(call) as RexCall
        return if (op is Calcite.DeconvertibleDateFilter) {
            op.deconvert(relBuilder.rexBuilder, superResult)
        } else if (op is Calcite.InTzQryToDBOp) {
            superResult.operands.first()
        } else if (op is Calcite.LookmlConvertToDatatypeOp) {
            superResult.operands.first()
        } else {
            superResult
        }
    }
}
