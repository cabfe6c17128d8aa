/*
 * A BETWEEN operator whose result type is nullable BOOLEAN and which prints value BETWEEN lower
 * AND upper. Its unparse does not read the flag or negated settings passed to the base class.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlOperatorBinding
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlBetweenOperator
import org.apache.calcite.sql.type.ReturnTypes

class CalciteSimpleBetweenOperator (flag: SqlBetweenOperator.Flag, negated: Boolean): SqlBetweenOperator(flag, negated) {
    override fun inferReturnType(opBinding: SqlOperatorBinding?): RelDataType? {
        // For example, x BETWEEN 1 AND 10 gets a BOOLEAN result type that may be NULL.
        return ReturnTypes.BOOLEAN_NULLABLE.inferReturnType(opBinding)
    }

    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // Indexes 0 to 2 require three operands: the tested value, then the lower bound, then the
        // upper bound.
        val value: SqlNode = call.operandList[0] as SqlNode
        val lower: SqlNode = call.operandList[1] as SqlNode
        val upper: SqlNode = call.operandList[2] as SqlNode

        value.unparse(writer, 0 , 0)
        // The keywords carry only trailing spaces, so the gap before BETWEEN and before AND is
        // left to the writer.
        writer.print("BETWEEN ")
        lower.unparse(writer, 0, 0)
        writer.print("AND ")
        upper.unparse(writer, 0, 0)
    }
}
