/*
 * An internal operator whose printed text is its second operand alone; the first operand never
 * reaches the SQL output.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlInternalOperator
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference

/**
 * Always use the alias in the sort, ignoring any expressions in the ordinal
 * field.
 */
class CalciteMustUseAliasSortOperator(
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
        // Index 1 requires at least two operands, or the list access throws
        // IndexOutOfBoundsException. Zero precedences mean no brackets are added around the
        // printed operand.
        operands[1].unparse(writer, 0, 0)
    }
}
