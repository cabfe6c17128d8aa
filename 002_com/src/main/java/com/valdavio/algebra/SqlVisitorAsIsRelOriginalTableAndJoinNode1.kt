/*
 * Wraps ready-made SQL text as a SqlCall so it can sit in a SqlNode tree, and unparsing writes
 * that text through the writer's literal method unchanged.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlSpecialOperator
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos

// A node without operands that unparses as the given SQL text.
class SqlVisitorAsIsRelOriginalTableAndJoinNode1(
    private val materializedTableName: String?,
    private val underlyingTableScanSql: String,
    sqlParserPos: SqlParserPos,
) : SqlCall(sqlParserPos) {

    override fun getOperator(): SqlSpecialOperator {
        // Reports VALUES as its operator, while the operand list is a new empty list on every
        // call.
        return SqlStdOperatorTable.VALUES
    }

    override fun getOperandList(): MutableList<SqlNode> {
        return mutableListOf()
    }

    override fun getKind(): SqlKind {
        // The materialized table name only decides the kind: EXPLICIT_TABLE when it is null,
        // TABLE_REF otherwise.
        return if (materializedTableName == null) SqlKind.EXPLICIT_TABLE else SqlKind.TABLE_REF
    }

    override fun unparse(writer: SqlWriter?, leftPrec: Int, rightPrec: Int) {
        // With a null writer nothing is written.
        writer?.literal(underlyingTableScanSql)
    }
}
