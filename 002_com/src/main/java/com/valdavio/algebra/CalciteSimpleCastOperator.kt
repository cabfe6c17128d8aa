/*
 * An internal operator that prints its two operands as CAST(expression AS type). Operand 0 is the
 * value and operand 1 is the node for the target type.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlInternalOperator
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference

/**
 * Unparses as a plain CAST(expr AS type).
 */
class CalciteSimpleCastOperator(name: String,
        kind: SqlKind,
        precedence: Int,
        nullable: Boolean,
        returnTypeInference: SqlReturnTypeInference?,
        operandTypeInference: SqlOperandTypeInference?,
        operandTypeChecker: SqlOperandTypeChecker?) : SqlInternalOperator(name, kind, precedence, nullable, returnTypeInference, operandTypeInference, operandTypeChecker) {
    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        writer.print("CAST(")
        val expr = call.operandList[0] as SqlNode
        // Both operands receive the caller's precedences rather than zeros, so each may add its
        // own brackets for the outer context even inside CAST(.
        expr.unparse(writer, leftPrec, rightPrec)
        writer.print(" AS ")
        val type = call.operandList[1] as SqlNode
        // The type node prints in its own SQL form; for example, operands x and INTEGER give
        // CAST(x AS INTEGER).
        type.unparse(writer, leftPrec, rightPrec)
        writer.print(")")
    }
}
