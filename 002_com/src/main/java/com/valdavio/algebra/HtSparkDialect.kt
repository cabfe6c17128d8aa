/*
 * Extends Calcite's Spark dialect but hands literal quoting, aliased VALUES, null-direction
 * emulation and most call unparsing to a HiveDialectLooker built from the same HTDialect and
 * context. It renders only one call itself.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.SparkSqlDialect

internal class HtSparkDialect(
  private val htDialect: HTDialect,
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : SparkSqlDialect(superContext) {
  private val hiveDialectDelegate =
    Dialects.HiveDialectLooker(htDialect, context)
  
  override fun supportsAliasedValues(): Boolean = hiveDialectDelegate.supportsAliasedValues()
  
  override fun quoteStringLiteral(
    buf: StringBuilder,
    charsetName: String?,
    `val`: String
  ) = hiveDialectDelegate.quoteStringLiteral(buf, charsetName, `val`)
  
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    if (call.operator == Calcite.EMULATE_GROUPING_WITH_GROUP_ID &&
      (
        htDialect.dialectName() == "spark2_0"
        || htDialect.dialectName() == "spark_3"
        || htDialect.dialectName() == "databricks"
      )
    ) {
      // GROUPING_ID() * 2 + 1 is at least 1, so LOG2 is defined; e.g. GROUPING_ID() of 3 gives
      // LOG2(7), about 2.81, which is floored to 2.
      writer.print("CAST(FLOOR(LOG2(GROUPING_ID() * 2 + 1)) AS INT)")
    } else {
      hiveDialectDelegate.unparseCall(writer, call, leftPrec, rightPrec)
    }
  }
  
  override fun emulateNullDirection(node: SqlNode?, nullsFirst: Boolean, desc: Boolean): SqlNode? =
    hiveDialectDelegate.emulateNullDirection(node, nullsFirst, desc)
  
}
