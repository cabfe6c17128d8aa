/*
 * Extends the Hive-style dialect base so that a CAST to DATE is printed as CAST(TO_DATE(x) AS
 * TIMESTAMP); every other call goes to the base.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlTypeName

internal class HtHiveCastDialect(
  private val htDialect: HTDialect,
  private val context: SqlDialect.Context,
  superHtDialect: HTDialect,
  superContext: SqlDialect.Context
) : Dialects.HiveDialectLooker(superHtDialect, superContext) {

  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    if (call.kind === SqlKind.CAST) {
      // With as? and firstOrNull, a second operand that is not a type spec, or has no name parts,
      // gives null and falls through to the base.
      val type = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.firstOrNull()
      if (type == SqlTypeName.DATE.name) {
        // A cast to DATE goes through TO_DATE and comes back as TIMESTAMP
        writer.print("CAST(TO_DATE(")
        call.operandList[0].unparse(writer, leftPrec, rightPrec)
        writer.print(") AS TIMESTAMP)")
        return
      }
    }
    super.unparseCall(writer, call, leftPrec, rightPrec)
  }
}
