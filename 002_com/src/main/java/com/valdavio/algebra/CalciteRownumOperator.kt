/*
 * An operator whose SQL text is always the keyword ROWNUM, whatever operands the call holds. The
 * calcite property passed to the constructor is not read by either override.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlOperator
import org.apache.calcite.sql.SqlSyntax
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference

/**
 * Prefix operator that unparses as the bare ROWNUM keyword.
 */
class CalciteRownumOperator(
        val calcite: Calcite,
        name: String,
        kind: SqlKind,
        prec: Int,
        unary: Boolean,
        returnTypeInference: SqlReturnTypeInference,
        operandTypeInference: SqlOperandTypeInference,
        operandTypeChecker: SqlOperandTypeChecker
) : SqlOperator(name, kind, prec, unary, returnTypeInference, operandTypeInference, operandTypeChecker) {
    /**
     * Reporting PREFIX syntax tells Calcite how calls to this operator are laid out, though
     * unparse below prints no operands in any case.
     */
    override fun getSyntax(): SqlSyntax {
        return SqlSyntax.PREFIX
    }

    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // Operands and precedences are ignored, so even a call with arguments prints just ROWNUM.
        writer.print("ROWNUM")
    }
}
