/*
 * Renders SQL for a dialect that subtracts a correction term from COUNT(DISTINCT CASE ...),
 * reports no charset support, and otherwise uses the base SqlDialect.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlSelectKeyword
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlCase

internal class HtCountDistinctDialect(
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : SqlDialect(superContext) {
  
  override fun supportsCharSet(): Boolean = false
  
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    // Only COUNT(DISTINCT CASE ...) is rewritten: the base dialect prints the count, and the
    // correction term is printed after it.
    if (call.operator.kind == SqlKind.COUNT && call
        .functionQuantifier?.value == SqlSelectKeyword.DISTINCT && call.operandList[0].kind == SqlKind.CASE
    ) {
      // The WHEN conditions are first rendered to SQL text so they can be spliced into the
      // MAX(CASE WHEN ...) term below.
      val whenOperands = (call.operandList[0] as SqlCase).whenOperands.toSqlString(writer.dialect).sql
      super.unparseCall(writer, call, leftPrec, rightPrec)
      writer.print(" - COALESCE(MAX(CASE WHEN ")
      writer.print(whenOperands)
      // (−9223372036854775807) + 9223372036854775807 + 1 = 1, so one is subtracted when any row
      // fails the condition; if none does, MAX is NULL and COALESCE subtracts zero.
      writer.print(" THEN NULL ELSE ${Long.MIN_VALUE + 1L} END) + ${Long.MAX_VALUE} + 1, 0)")
    } else super.unparseCall(writer, call, leftPrec, rightPrec)
  }
}
