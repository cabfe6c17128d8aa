/*
 * Extends Calcite's PostgreSQL dialect. Identifier quoting and three-argument SUBSTRING are routed
 * to the HTDialect given to the constructor, and Unicode in string literals is kept through the
 * shared quoting helper.
 */
package com.valdavio.algebra

import com.valdavio.algebra.Dialects.getSqlsForNodeList
import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable

internal class HtPostgresqlDialect(
  private val htDialect: HTDialect,
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : PostgresqlSqlDialect(superContext) {
  
  override fun quoteStringLiteral(
    buf: StringBuilder,
    charsetName: String?,
    `val`: String
  ) = Dialects.quoteStringLiteralPreservingUnicode(buf, `val`, literalQuoteString, literalEscapedQuote)
  
  /**
   * Every identifier, not only column names, goes through htDialect.quoteColumnName in place of
   * the base PostgreSQL quoting.
   */
  override fun quoteIdentifier(
    buf: StringBuilder,
    `val`: String
  ) = buf.append(htDialect.quoteColumnName(`val`))
  
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    if (call.operator == SqlStdOperatorTable.SUBSTRING && call.operandList.size >= 3) {
      // Three arguments are read, so only a SUBSTRING call carrying both start and length
      // operands takes this path.
      val args = getSqlsForNodeList(call.operandList, writer, leftPrec, rightPrec)
      // The operands are rendered to SQL strings first. htDialect then builds the whole SUBSTRING
      // text, which is printed as is, and operands past the third are not passed on.
      writer.print(
        htDialect.sqlSubstring(args[0], args[1], args[2])
      )
    } else
      super.unparseCall(writer, call, leftPrec, rightPrec)
  }
}
