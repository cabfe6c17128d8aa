/*
 * Adapts the dialect's sqlAvgDistinct to a four-argument function, passing field SQL, primary key,
 * precision and filter SQL through unchanged.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect

class SqlAvgDistinctTemplate(
    private val dialect: HTDialect
) : (String, String, Int, String) -> String {
    override fun invoke(
        fieldSql: String,
        primaryKey: String,
        avgPrecision: Int,
        filterSql: String
    ): String = dialect.sqlAvgDistinct(fieldSql, primaryKey, avgPrecision, filterSql)
}
