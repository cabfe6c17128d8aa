/*
 * Adjusts Calcite's Ingres unparsing: identifiers are quoted by HTDialect, and aliased VALUES and
 * character-set clauses are turned off. FLOOR with more than one operand goes to a shared Dialects
 * helper, which receives this dialect and the precedences.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.IngresSqlDialect

class HtIngresSqlDialect(private val htDialect: HTDialect, superContext: SqlDialect.Context) :
  IngresSqlDialect(superContext) {

  override fun quoteIdentifier(buf: StringBuilder, `val`: String): StringBuilder {
    buf.append(htDialect.quoteColumnName(`val`))
    return buf
  }

  override fun supportsAliasedValues() = false

  override fun supportsCharSet() = false

  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    when {
      // Only FLOOR with a time unit operand is rewritten; single-operand FLOOR stays with
      // IngresSqlDialect.
      call.operator.kind == SqlKind.FLOOR &&
        call.operandList.size > 1 -> {
        Dialects.unparseFloorAsDateTrunc(this, writer, call, leftPrec, rightPrec)
      }
      else -> super.unparseCall(writer, call, leftPrec, rightPrec)
    }
  }
}
