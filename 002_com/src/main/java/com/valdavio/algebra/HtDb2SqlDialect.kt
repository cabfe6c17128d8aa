/*
 * Adapts Calcite's DB2 unparsing so that identifiers are quoted by the HTDialect and two-operand
 * FLOOR calls are written by a shared Dialects helper. Every other call falls through to
 * Db2SqlDialect.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.Db2SqlDialect

class HtDb2SqlDialect(
  private val dialects: Dialects,
  private val htDialect: HTDialect,
  context: SqlDialect.Context
) : Db2SqlDialect(context) {

  override fun quoteIdentifier(buf: StringBuilder, `val`: String): StringBuilder {
    // The HTDialect's quoted name replaces Calcite's own quoting, and buf is returned so callers
    // can keep appending.
    buf.append(htDialect.quoteColumnName(`val`))
    return buf
  }

  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    // Only the two-operand FLOOR (value plus time unit) is rerouted; one-operand FLOOR keeps the
    // DB2 behavior.
    if (call.operator.kind == SqlKind.FLOOR && call.operandList.size == 2) {
      Dialects.unparseFloorWithHtDialect(htDialect, writer, call)
    } else {
      super.unparseCall(writer, call, leftPrec, rightPrec)
    }
  }
}
