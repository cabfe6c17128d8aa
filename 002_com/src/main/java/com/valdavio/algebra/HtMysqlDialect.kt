/*
 * Tunes Calcite's MySQL dialect: string literals keep Unicode through the shared quoting helper,
 * aliased VALUES are declined, and unparseCall rewrites two call shapes before falling back to the
 * MySQL base.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlUtil
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.MysqlSqlDialect
import org.apache.calcite.sql.type.SqlTypeName

internal class HtMysqlDialect(
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : MysqlSqlDialect(superContext) {
  
  override fun quoteStringLiteral(
    buf: StringBuilder,
    charsetName: String?,
    `val`: String
  ) = Dialects.quoteStringLiteralPreservingUnicode(buf, `val`, literalQuoteString, literalEscapedQuote)
  
  override fun supportsAliasedValues(): Boolean = false
  
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    // A cast NULL literal is written without its CAST, as its bare first operand.
    if (SqlUtil.isNullLiteral(call, true)) {
      // The null-literal check runs first, so a CAST(NULL AS TIMESTAMP) never reaches the
      // TIMESTAMP branch below.
      call.operandList.first().unparse(writer, leftPrec, rightPrec)
    } else if (call.kind == SqlKind.CAST) {
      // first() throws NoSuchElementException if the type spec's name list is empty.
      val type = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
      // e.g. CAST(x AS TIMESTAMP) is printed as TIMESTAMP(x); casts to other types stay with the
      // MySQL base.
      if (type == SqlTypeName.TIMESTAMP.name) {
        writer.print("TIMESTAMP(")
        call.operandList[0].unparse(writer, leftPrec, rightPrec)
        writer.print(")")
      } else super.unparseCall(writer, call, leftPrec, rightPrec)
    } else super.unparseCall(writer, call, leftPrec, rightPrec)
  }
  
}
