/*
 * An internal operator that prints only its first operand, so the call leaves no text of its own
 * in the SQL output.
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

class CalciteForceSubqueryOperator(
    name: String,
    kind: SqlKind,
    prec: Int,
    unary: Boolean,
    returnTypeInference: SqlReturnTypeInference,
    operandTypeInference: SqlOperandTypeInference,
    operandTypeChecker: SqlOperandTypeChecker
) : SqlInternalOperator(name, kind, prec, unary, returnTypeInference, operandTypeInference, operandTypeChecker) {
    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        val operands = call.operandList
        // first() throws NoSuchElementException when the call has no operands. Operands after the
        // first are never printed.
        var first = operands.first() as SqlNode
        // The caller's precedences are passed on, so the operand may bracket itself according to
        // the outer expression.
        first.unparse(writer, leftPrec, rightPrec)
    }
}
