/*
 * Walks an expression tree and sets alreadyWrapped once it sees any FIRST call, without descending
 * into that call.
 */
package com.valdavio.algebra

import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle

class AlreadyWrappedDetector : RexShuttle() {
    var alreadyWrapped = false

    override fun visitCall(call: RexCall): RexNode = if (call.op == Calcite.FIRST) {
        alreadyWrapped = true
        call
    } else {
        super.visitCall(call)
    }
}
