/*
 * Prints a call as its first operand minus an expression derived from GROUPING__ID, written as raw
 * SQL text inside one pair of brackets.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlInternalOperator
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter

class CalciteEmulateGroupingWithGroupIdOperator(name: String, kind: SqlKind) : SqlInternalOperator(name, kind) {
    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        writer.print("(")
        call.operandList[0].unparse(writer, 0, 0)
        // For example, with GROUPING__ID 3: 3*2+1 is 7, LOG2(7) is about 2.81, and FLOOR gives 2,
        // so the operand has 2 subtracted.
        writer.print("- CAST(FLOOR(LOG2(GROUPING__ID * 2 + 1)) AS INT))")
    }
}
