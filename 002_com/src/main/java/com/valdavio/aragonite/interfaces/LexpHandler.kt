/*
 * Declares how an expression source is compiled to SQL: parseToSql takes the source, a compile
 * type, a field map, a view scope, an explore and a timezone, and hands filter text to the
 * supplied FilterGenerator.
 */
package com.valdavio.aragonite.interfaces

interface LexpHandler {
    enum class LexpCompileType {
        CUSTOM_MEASURE_FILTER,
        CUSTOM_DIMENSION,
        EXPRESSION_FIELD,
        WHERE,
        MEASURE_FILTER
    }
    /**
     * Both sql and errors are nullable, so a caller must handle either being absent.
     */
    data class LexpSqlParseResult(val sql: String?, val lexpType: String, val errors: List<String>?)
    interface FilterGenerator {
        fun generateFilter(fieldForFilter: Field, filterVal: String, queryTimezone: String?, overrideExpressionToFilter: String? = null): String
    }

    fun parseToSql(
            lexpSrc: String,
            lexpCompileType: LexpCompileType,
            fieldMap: Map<String, Field>,
            viewScope: String?,
            explore: Explore,
            queryTimezone: String?,
            filterGenerator: FilterGenerator
    ): LexpSqlParseResult
}
