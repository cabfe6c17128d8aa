/*
 * Provides a generic Calcite dialect with HTDialect identifier quoting, LIMIT/OFFSET paging and no
 * character-set clauses. Its unparseCall writes TO_YES_NO by unparsing the argument with this same
 * dialect and passing that SQL text to HTDialect.sqlToYesNo, whose result goes out as a literal.
 * CONCAT is rewritten as cast operands joined with ||, and all other calls use Calcite's default.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.sql.SqlBasicTypeNameSpec
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlTypeName

class HtFunctionSqlDialect(
  private val htDialect: HTDialect,
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : SqlDialect(superContext) {
  override fun quoteIdentifier(buf: StringBuilder, `val`: String): StringBuilder {
    buf.append(htDialect.quoteColumnName(`val`))
    return buf
  }

  override fun supportsCharSet() = false

  override fun unparseOffsetFetch(writer: SqlWriter?, offset: SqlNode?, fetch: SqlNode?) {
    unparseFetchUsingLimit(writer, offset, fetch)
  }

  override fun getCastSpec(type: RelDataType): SqlNode? {
    return when {
      type.sqlTypeName == SqlTypeName.VARCHAR -> {
        // A cast to VARCHAR is always written with length 255, whatever length the type carries.
        SqlDataTypeSpec(
          SqlBasicTypeNameSpec(
            SqlTypeName.VARCHAR, 255, SqlParserPos.ZERO
          ), SqlParserPos.ZERO
        )
      }
      else -> super.getCastSpec(type)
    }
  }

  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    if (call.operator == Calcite.TO_YES_NO) {
      val arg = call.operandList.first()
      val argSql = arg.toSqlString(this).sql
      writer.literal(htDialect.sqlToYesNo(argSql))
    } else if (call.operator == SqlStdOperatorTable.CONCAT) {
      // Each operand is widened first, so a || b becomes CAST(a AS VARCHAR(4000)) || CAST(b AS
      // VARCHAR(4000)); operands are unparsed with the writer's dialect, not this one.
      val operandSqls = call.operandList.map { operand ->
        "CAST(${operand.toSqlString(writer.dialect).sql} AS VARCHAR(4000))"
      }
      writer.print(operandSqls.joinToString(" || "))
    } else super.unparseCall(writer, call, leftPrec, rightPrec)
  }
}
