/*
 * Extends Calcite's Vertica dialect with LIMIT-style OFFSET/FETCH, no charset or aliased VALUES
 * support, multi-operand FLOOR sent to the shared date-trunc helper, and a CASE rewrite for NULLS
 * FIRST/LAST. emulateNullDirection delegates to emulateNullDirectionWithIsNull, which returns null
 * when the requested order already matches the dialect's null collation, so no extra sort key is
 * added.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlBasicCall
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.VerticaSqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.SqlLiteral

internal class HtVerticaDialect(superContext: SqlDialect.Context) :
  VerticaSqlDialect(superContext) {
  
  override fun supportsCharSet(): Boolean = false
  
  override fun supportsAliasedValues(): Boolean = false
  
  override fun unparseOffsetFetch(
    writer: SqlWriter,
    offset: SqlNode?,
    fetch: SqlNode?
  ) = VerticaSqlDialect.unparseFetchUsingLimit(writer, offset, fetch)
  
  override fun unparseCall(
    writer: SqlWriter,
    call: SqlCall,
    leftPrec: Int,
    rightPrec: Int
  ) {
    // A FLOOR with more than one operand, such as FLOOR(ts TO DAY), goes to
    // Dialects.unparseFloorAsDateTrunc; a single-operand FLOOR stays with the base.
    if (call.operator == SqlStdOperatorTable.FLOOR && call.operandList.size > 1) {
      Dialects.unparseFloorAsDateTrunc(this, writer, call, leftPrec, rightPrec)
    } else {
      super.unparseCall(writer, call, leftPrec, rightPrec)
    }
  }
  
  override fun emulateNullDirection(node: SqlNode?, nullsFirst: Boolean, desc: Boolean): SqlNode? =
    emulateNullDirectionWithIsNull(node, nullsFirst, desc)
  
  override fun emulateNullDirectionWithIsNull(
    node: SqlNode?,
    nullsFirst: Boolean, desc: Boolean
  ): SqlNode? =
    if (nullCollation.isDefaultOrder(nullsFirst, desc)) {
      null
    } else if ((node as? SqlBasicCall)?.operator?.kind === SqlKind.GROUPING) {
      node
    } else {
      // The CASE is built from WHEN and THEN lists of one entry each, and the other literal serves
      // as ELSE.
      val whenList = SqlNodeList(SqlParserPos.ZERO)
      whenList.add(SqlStdOperatorTable.IS_NULL.createCall(SqlParserPos.ZERO, node))
      val oneLiteral = SqlLiteral.createExactNumeric("1", SqlParserPos.ZERO)
      val zeroLiteral = SqlLiteral.createExactNumeric("0", SqlParserPos.ZERO)
      val thenList = SqlNodeList(SqlParserPos.ZERO)
      // nullsFirst gives CASE WHEN x IS NULL THEN 0 ELSE 1 END; otherwise the values swap, nulls
      // 1 and others 0.
      if (nullsFirst) {
        thenList.add(zeroLiteral)
        SqlStdOperatorTable.CASE.createCall(
          null,
          SqlParserPos.ZERO,
          null,
          whenList,
          thenList,
          oneLiteral
        )
      } else {
        thenList.add(oneLiteral)
        SqlStdOperatorTable.CASE.createCall(
          null,
          SqlParserPos.ZERO,
          null,
          whenList,
          thenList,
          zeroLiteral
        )
      }
    }
}
