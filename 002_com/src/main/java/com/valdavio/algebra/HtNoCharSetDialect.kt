/*
 * A plain SqlDialect whose only change is reporting no charset support.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlDialect

internal class HtNoCharSetDialect(
  private val context: SqlDialect.Context,
  superContext: SqlDialect.Context
) : SqlDialect(superContext) {
  override fun supportsCharSet(): Boolean = false
}
