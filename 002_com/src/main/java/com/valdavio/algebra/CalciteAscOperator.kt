/*
 * A postfix operator that writes its operand followed by the ASC keyword, with all typing
 * behaviour taken from the arguments given to SqlPostfixOperator.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlPostfixOperator
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference

class CalciteAscOperator(name: String,
                         kind: SqlKind,
                         precedence: Int,
                         returnTypeInference: SqlReturnTypeInference,
                         operandTypeInference: SqlOperandTypeInference,
                         operandTypeChecker: SqlOperandTypeChecker) : SqlPostfixOperator(name, kind, precedence, returnTypeInference, operandTypeInference, operandTypeChecker) {
    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // Only operand 0 is read, so any further operands are dropped. Zero precedences mean the
        // operand is not bracketed for the surrounding context.
        call.operand<SqlNode>(0).unparse(writer, 0, 0)
        // For example, a column x prints as x ASC.
        writer.print(" ASC")
    }
}
