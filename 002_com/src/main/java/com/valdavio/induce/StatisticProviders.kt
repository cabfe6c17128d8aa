/*
 * Chooses a Calcite statistic provider by SQL dialect. For BigQuery it wraps the shared silent
 * caching query-based provider and changes only key checks, which ignore the _PARTITIONDATE and
 * _PARTITIONTIME pseudo-columns; other calls are delegated unchanged.
 */
package com.valdavio.induce

import org.apache.calcite.materialize.SqlStatisticProvider
import org.apache.calcite.plan.RelOptTable
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.dialect.BigQuerySqlDialect
import org.apache.calcite.statistic.QuerySqlStatisticProvider

object StatisticProviders {
    private val BQ_STAT_PROVIDER = object : SqlStatisticProvider by QuerySqlStatisticProvider.SILENT_CACHING_INSTANCE {
        val _PARTDATE = "_PARTITIONDATE"
        val _PARTTIME = "_PARTITIONTIME"
        private fun isSystemColumn(fieldName: String) = fieldName == _PARTDATE || fieldName == _PARTTIME
        override fun isKey(table: RelOptTable, columns: MutableList<Int>): Boolean {
            val filterOutPseudoColumns = columns.filterNot { isSystemColumn(table.rowType.fieldNames[it]) }
            // If only pseudo-columns were requested, the answer is false without querying; e.g.
            // columns [0] naming _PARTITIONTIME filter to an empty list.
            return if (filterOutPseudoColumns.isEmpty()) false else QuerySqlStatisticProvider.SILENT_CACHING_INSTANCE.isKey(table, filterOutPseudoColumns)
        }
    }

    fun forDialect(dialect: SqlDialect): SqlStatisticProvider {
        if (dialect is BigQuerySqlDialect) {
            return BQ_STAT_PROVIDER
        }
        return QuerySqlStatisticProvider.SILENT_CACHING_INSTANCE
    }
}
