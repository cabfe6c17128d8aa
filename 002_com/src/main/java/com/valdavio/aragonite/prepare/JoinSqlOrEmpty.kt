/*
 * Supplies the given join SQL, or an empty string when it is null.
 */
package com.valdavio.aragonite.prepare

internal class JoinSqlOrEmpty(private val joinSql: String?) : () -> String {

    override fun invoke(): String = joinSql ?: ""
}
