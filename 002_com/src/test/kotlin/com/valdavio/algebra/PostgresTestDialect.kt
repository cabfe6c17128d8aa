/*
 * Builds HTDialect instances as java.lang.reflect.Proxy objects. Every call goes to answer by
 * method name alone, so overloads share one answer and arguments are read by position. Methods not
 * listed throw UnsupportedOperationException, which shows which dialect call a test reached.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import java.lang.reflect.Proxy

/**
 * A PostgreSQL HTDialect written for the tests (the program's caller hands in its own): it answers
 * the calls that SQL generation makes, and any other call fails with the method's name.
 */
object PostgresTestDialect {
    /**
     * Doubles single quotes, so it's becomes 'it''s', and a null becomes 'null'.
     */
    private fun quote(s: Any?) = "'" + s.toString().replace("'", "''") + "'"

    /**
     * In sqlBetweenDates, a[1] is the column and a[0] and a[2] are the bounds, giving a half-open
     * range. sqlConcat gets its varargs as one array in a[0]. sqlJoinType turns LEFT_OUTER into
     * LEFT OUTER JOIN.
     */
    private fun answer(dialectName: String, name: String, a: Array<out Any?>): Any? = when (name) {
        "dialectName" -> dialectName
        "dbObjectQuoteChar" -> "\""
        "groupStyle", "orderByStyle" -> "number"
        "subtotalStrategy" -> "grouping_set"
        "supportsBooleans" -> true
        "appendsContextComments", "subtotalsCanIncludeTotals", "supportsTurtles" -> false
        "quoteColumnName" -> "\"${a[0]}\""
        "sqlJoinType" -> a[0].toString().replace('_', ' ').uppercase() + " JOIN"
        "sqlTableAlias" -> "${a[0]} AS ${a[1]}"
        "quoteLiteral" -> quote(a[0])
        "sqlConstantDate" -> "TIMESTAMP ${quote(a[0])}"
        "sqlBetweenDates" -> "(${a[1]} >= ${a[0]} AND ${a[1]} < ${a[2]})"
        "sqlDateTruncToTimestamp" -> "DATE_TRUNC('day', ${a[0]})"
        "sqlDateDay" -> "DATE(${a[0]})"
        "sqlDateTruncMonth" -> "DATE_TRUNC('month', ${a[0]})"
        "sqlDateMonth" -> "TO_CHAR(DATE_TRUNC('month', ${a[0]}), 'YYYY-MM')"
        "sqlDateTruncYear" -> "DATE_TRUNC('year', ${a[0]})"
        "sqlDateYear" -> "EXTRACT(YEAR FROM ${a[0]})::integer"
        "sqlSumDistinct", "sqlAvgDistinct" -> throw UnsupportedOperationException(name)
        "sqlCountDistinct" -> "COUNT(DISTINCT ${a[0]})"
        "sqlConcat" -> (a[0] as Array<*>).joinToString(" || ")
        "sqlSubstring" -> "SUBSTRING(${a[0]}, ${a[1]}, ${a[2]})"
        "sqlToYesNo" -> "CASE WHEN ${a[0]} THEN 'Yes' ELSE 'No' END"
        "sqlCastToString" -> "CAST(${a[0]} AS VARCHAR)"
        "toString" -> "PostgresTestDialect"
        "hashCode" -> 0
        else -> throw UnsupportedOperationException("PostgresTestDialect has no $name")
    }

    /** The same answers under another dialect name, for the name-to-dialect mapping. */
    fun named(dialectName: String): HTDialect =
        Proxy.newProxyInstance(HTDialect::class.java.classLoader, arrayOf(HTDialect::class.java)) { proxy, method, args ->
            if (method.name == "equals") proxy === args!![0] else answer(dialectName, method.name, args ?: arrayOf())
        } as HTDialect

    /**
     * named builds a new proxy on each call, and equals is identity, so this instance equals only
     * itself. args is null for calls without arguments, hence the empty array.
     */
    val dialect: HTDialect = named("postgres")
}
