/*
 * Adapts the dialect's sqlSumDistinct to a four-argument function, passing field SQL, primary key,
 * precision and filter SQL through unchanged.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect

class SqlSumDistinctTemplate(
    private val dialect: HTDialect
) : (String, String, Int, String) -> String {
    override fun invoke(
        fieldSql: String,
        primaryKey: String,
        sumPrecision: Int,
        filterSql: String
    ): String = dialect.sqlSumDistinct(fieldSql, primaryKey, sumPrecision, filterSql)
}
