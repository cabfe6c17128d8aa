/*
 * Turns a boolean operand into text by building a CASE expression at print time and letting the
 * writer's dialect unparse it. The SqlCase exists only for the length of one unparse call, so the
 * call tree itself is not rewritten. Each dialect's own formatting of CASE applies to the result.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlInternalOperator
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlCase
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference

/**
 * Unparses as CASE WHEN operand THEN 'Yes' ELSE 'No' END.
 */
class CalciteToYesNoOperator(
        name: String,
        kind: SqlKind,
        prec: Int,
        unary: Boolean,
        returnTypeInference: SqlReturnTypeInference,
        operandTypeInference: SqlOperandTypeInference,
        operandTypeChecker: SqlOperandTypeChecker
) : SqlInternalOperator(name, kind, prec, unary, returnTypeInference, operandTypeInference, operandTypeChecker) {
    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        val yes = SqlLiteral.createCharString("Yes", SqlParserPos.ZERO)
        val no = SqlLiteral.createCharString("No", SqlParserPos.ZERO)

        // The null second argument means there is no CASE value, giving the searched form with one
        // WHEN holding operand 0, one THEN holding yes, and no as the ELSE. A false or NULL
        // operand falls to ELSE, so a NULL flag prints No.
        val sc = SqlCase(
                SqlParserPos.ZERO,
                null,
                SqlNodeList.of(call.operand<SqlNode>(0)),
                SqlNodeList.of(yes as SqlNode),
                no as SqlNode)

        // Going through the dialect rather than calling unparse on sc directly lets a dialect
        // override how CASE is written. The caller's precedences are passed on unchanged.
        writer.dialect.unparseCall(writer, sc, leftPrec, rightPrec)
    }
}
