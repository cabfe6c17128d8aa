/*
 * String literals go through a shared Unicode-preserving quoting helper, every FROM item must
 * carry an alias, VALUES cannot be aliased, and paging is written as LIMIT/OFFSET. Null ordering
 * goes through emulateNullDirection, which always delegates to the IS NULL variant below. That
 * variant builds an extra CASE sort key only when the requested null placement differs from what
 * nullCollation already produces.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlNumericLiteral
import org.apache.calcite.sql.SqlUtil
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos

// SqlDialect that writes a cast NULL literal as its bare operand
// and emulates null ordering with an IS NULL CASE expression
class HtNullAwareSqlDialect(
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : SqlDialect(superContext) {
  override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, `val`: String) {
    Dialects.quoteStringLiteralPreservingUnicode(
      buf, `val`,
      literalQuoteString,
      literalEscapedQuote
    )
  }

  override fun supportsCharSet() = false
  override fun requiresAliasForFromItems() = true
  override fun supportsAliasedValues() = false
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    // With allowCast set to true, this also matches CAST(NULL AS type), so the cast is dropped and
    // only its NULL operand is written.
    if (SqlUtil.isNullLiteral(call, true)) {
      call.operandList.first().unparse(writer, leftPrec, rightPrec)
    } else {
      super.unparseCall(writer, call, leftPrec, rightPrec)
    }
  }

  override fun unparseOffsetFetch(writer: SqlWriter?, offset: SqlNode?, fetch: SqlNode?) {
    unparseFetchUsingLimit(writer, offset, fetch)
  }

  override fun emulateNullDirection(node: SqlNode?, nullsFirst: Boolean, desc: Boolean): SqlNode? {
    return emulateNullDirectionWithIsNull(node, nullsFirst, desc)
  }

  override fun emulateNullDirectionWithIsNull(
    node: SqlNode?,
    nullsFirst: Boolean,
    desc: Boolean
  ): SqlNode? {
    // Returns null when the collation already places nulls as asked for this nullsFirst/desc pair,
    // so no extra sort key is added.
    if (nullCollation.isDefaultOrder(nullsFirst, desc)) {
      return null
    } else {
      val whenList = SqlNodeList(SqlParserPos.ZERO)
      // The single WHEN condition is node IS NULL; whenList and thenList each hold one entry so
      // that they pair up in the CASE.
      val isNullCall = SqlStdOperatorTable.IS_NULL.createCall(SqlParserPos.ZERO, node)
      whenList.add(isNullCall)
      val oneLiteral = SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO)
      val zeroLiteral = SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO)
      val thenList = SqlNodeList(SqlParserPos.ZERO)
      // When nullsFirst is set, nulls map to 0 and other rows to 1. Otherwise nulls map to 1 and
      // others to 0. The CASE is used as an extra sort key.
      return if (nullsFirst) {
        thenList.add(zeroLiteral)
        // For a column c with nullsFirst set, this yields CASE WHEN c IS NULL THEN 0 ELSE 1 END;
        // sorted ascending, it puts null rows first.
        SqlStdOperatorTable.CASE.createCall(
          null as org.apache.calcite.sql.SqlLiteral?,
          SqlParserPos.ZERO,
          null as SqlNode?,
          whenList,
          thenList,
          oneLiteral
        )
      } else {
        // Here the result is CASE WHEN c IS NULL THEN 1 ELSE 0 END, which places nulls after other
        // rows when sorted ascending.
        thenList.add(oneLiteral)
        SqlStdOperatorTable.CASE.createCall(
          null as org.apache.calcite.sql.SqlLiteral?,
          SqlParserPos.ZERO,
          null as SqlNode?,
          whenList,
          thenList,
          zeroLiteral
        )
      }
    }
  }
}
