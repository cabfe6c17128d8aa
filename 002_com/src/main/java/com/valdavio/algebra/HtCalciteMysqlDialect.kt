/*
 * Adjusts Calcite's MySQL SQL output. It has special forms for casts to TIMESTAMP, CONCAT, LISTAGG
 * and empty unions, and on servers before version 8 it also rewrites ROLLUP and GROUPING SETS.
 * Anything else goes to MysqlSqlDialect. unparseCall tests the cases in a fixed order and returns
 * after the first match. The version check reads context, while the superclass is built from
 * superContext.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlBasicCall
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlSelect
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.MysqlSqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlTypeName

class HtCalciteMysqlDialect(
    private val htDialect: HTDialect,
    private val context: SqlDialect.Context,
    superContext: SqlDialect.Context,
) : MysqlSqlDialect(superContext) {

    /**
     * A major version of zero or less counts as not below 8, so the native path is kept. Version 5
     * gives true and version 8 gives false.
     */
    private val isLessThanVersion8 =
        context.databaseMajorVersion() > 0 && context.databaseMajorVersion() < 8

    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
        Dialects.quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
    }

    override fun unparseCall(
        writer: SqlWriter,
        call: SqlCall,
        leftPrec: Int,
        rightPrec: Int,
    ) {
        if (
            (call.operator.kind == SqlKind.ROLLUP || call.operator.kind == SqlKind.GROUPING_SETS) &&
            isLessThanVersion8
            ) {
            unparseRollup(writer, call)
            return
        }
        // Note because of LIMIT 0; isEmptyUnion needs to be here as well as/before the generic isEmptyUnion below.
        if (call is SqlSelect && isEmptyUnion(call.from) && call.selectList != null) {
            val nullList = call.selectList!!.map { item: SqlNode ->
                val nullLiteral: SqlLiteral = SqlLiteral.createNull(SqlParserPos.ZERO)
                // Only AS items keep their alias, which is operand 1; every other item becomes a
                // bare NULL.
                if (item is SqlCall && item.kind == SqlKind.AS) {
                    SqlStdOperatorTable.AS.createCall(SqlParserPos.ZERO, nullLiteral, item.operandList[1])
                } else {
                    nullLiteral
                }
            }

            val limit0Select = SqlSelect(
                /* pos = */ SqlParserPos.ZERO,
                /* keywordList = */ null,
                /* selectList = */ SqlNodeList(nullList, SqlParserPos.ZERO),
                /* from = */ null,
                /* where = */ null,
                /* groupBy = */ null,
                /* having = */ null,
                /* windowDecls = */ null,
                /* orderBy = */ null,
                /* offset = */ null,
                /* fetch = */ SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO),
                /* hints = */ null
            )
            // The superclass prints the fetch of 0, which is how the LIMIT 0 form mentioned above
            // is produced.
            super.unparseCall(writer, limit0Select, leftPrec, rightPrec)
            return
        }

        if (call.kind == SqlKind.CAST) {
            val type = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
            if (type == SqlTypeName.TIMESTAMP.name) {
                with(writer) {
                    print("TIMESTAMP(")
                    call.operandList[0].unparse(this, leftPrec, rightPrec)
                    print(")")
                }
            } else {
                super.unparseCall(writer, call, leftPrec, rightPrec)
            }
            return
        }

        // A bare empty union with no operands prints a select that returns no rows.
        if (isEmptyUnion(call)) {
            writer.print("SELECT NULL LIMIT 0")
            return
        }

        if (call.operator == SqlStdOperatorTable.CONCAT) {
            Dialects.unparseConcatWithHTDialect(writer, call, leftPrec, rightPrec, htDialect)
            return
        }

        // Operands are value, separator and optional order. MySQL needs ORDER BY before SEPARATOR,
        // e.g. GROUP_CONCAT(x ORDER BY y SEPARATOR ','). With no separator operand, SEPARATOR is omitted.
        if (call.operator == SqlStdOperatorTable.LISTAGG) {
            with(writer) {
                print("GROUP_CONCAT(")
                call.operandList[0].unparse(this, leftPrec, rightPrec)
                if (call.operandList.size > 2) {
                    print(" ORDER BY ")
                    call.operandList[2].unparse(this, leftPrec, rightPrec)
                }
                if (call.operandList.size > 1) {
                    print(" SEPARATOR ")
                    call.operandList[1].unparse(this, leftPrec, rightPrec)
                }
                print(")")
            }
            return
        }
        super.unparseCall(writer, call, leftPrec, rightPrec)
    }

    /**
     * True only for a UNION call with zero operands. A null node, or a node that is not a call,
     * gives false.
     */
    private fun isEmptyUnion(call: SqlNode?): Boolean =
        call is SqlCall && call.kind == SqlKind.UNION && call.operandCount() == 0

    override fun supportsAliasedValues(): Boolean = false

    /**
     * Prints group keys as 1-based positions instead of expressions, so three keys give 1 ASC, 2
     * ASC, 3 ASC WITH ROLLUP. The ASC calls built below only set the count and are never printed.
     */
    private fun unparseRollup(
        writer: SqlWriter,
        call: SqlCall,
    ) {
        val allGroupNodes = if (call.kind == SqlKind.ROLLUP) {
            call.operandList
        } else {
            // For GROUPING SETS, the keys are the operands of the first operand, which is cast to
            // SqlBasicCall.
            SqlNodeList((call.operandList.first() as SqlBasicCall).operands.toList(), SqlParserPos.ZERO)
        }
        val operandsWithSortOrder = allGroupNodes
            .map { Calcite.ASC.createCall(SqlParserPos.ZERO, it) }
        operandsWithSortOrder
            .forEachIndexed { index, _ ->
                with(writer) {
                    print(index + 1)
                    print(" ASC")
                    if (index != operandsWithSortOrder.lastIndex) {
                        print(", ")
                    }
                }
            }
        writer.print(" WITH ROLLUP")
    }
}
