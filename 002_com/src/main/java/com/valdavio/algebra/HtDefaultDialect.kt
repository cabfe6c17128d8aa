/*
 * A generic SqlDialect that keeps Unicode in string literals, writes OFFSET/FETCH as LIMIT,
 * declines aliased VALUES and charsets, and wraps every COUNT(DISTINCT ...) in ifNull(..., 0).
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlSelectKeyword
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable

internal class HtDefaultDialect(
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : SqlDialect(superContext) {
  override fun supportsAliasedValues(): Boolean = false
  
  /**
   * Quoting goes to the shared helper with this dialect's quote and escaped-quote strings, the
   * same call the MySQL and PostgreSQL dialects make.
   */
  override fun quoteStringLiteral(
    buf: StringBuilder,
    charsetName: String?,
    `val`: String
  ) = Dialects.quoteStringLiteralPreservingUnicode(buf, `val`, literalQuoteString, literalEscapedQuote)
  
  override fun supportsCharSet(): Boolean = false
  
  override fun unparseOffsetFetch(
    writer: SqlWriter,
    offset: SqlNode?,
    fetch: SqlNode?
  ) = SqlDialect.unparseFetchUsingLimit(writer, offset, fetch)
  
  /**
   * The match is on the COUNT operator itself plus DISTINCT, whatever the operand; e.g.
   * COUNT(DISTINCT x) prints as ifNull(COUNT(DISTINCT x), 0).
   */
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    if (
      call.operator == SqlStdOperatorTable.COUNT
      && call.functionQuantifier?.value == SqlSelectKeyword.DISTINCT
    ) {
      writer.print("ifNull(")
      super.unparseCall(writer, call, leftPrec, rightPrec)
      writer.print(", 0)")
    } else super.unparseCall(writer, call, leftPrec, rightPrec)
  }
}
