package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle

// In project expressions, a database-to-query time zone conversion applied directly to a
// query-to-database conversion is replaced by the operand of the inner conversion.
class SqlVisitorAdjustMvRelsForTzsReConvertedMvRel1 : RelShuttleImpl() {
    /**
     * Only this project's own expressions are rewritten. Its inputs are not visited, so projects
     * further down keep their conversions.
     */
    override fun visit(project: LogicalProject): RelNode {
        return project.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
                val firstOperand = call.operands.firstOrNull()
                return if (call.op is Calcite.InTzDBToQryOp && firstOperand is RexCall && firstOperand.op is Calcite.InTzQryToDBOp) {
                    // The unwrapped operand is returned as is and is not visited further.
                    firstOperand.operands.first()
                } else {
                    super.visitCall(call)
                }
            }
        })
    }
}
