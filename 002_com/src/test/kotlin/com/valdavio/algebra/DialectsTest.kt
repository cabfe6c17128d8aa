package com.valdavio.algebra

import org.apache.calcite.sql.dialect.BigQuerySqlDialect
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DialectsTest {
    private fun calcite(name: String) = Dialects.htToCalcite(PostgresTestDialect.named(name))

    @Test
    fun `HT dialect names map to Calcite dialects, an unknown name is refused`() {
        assertSame(PostgresqlSqlDialect.DEFAULT, calcite("postgres"))
        assertTrue(calcite("mysql") is HtCalciteMysqlDialect)
        assertTrue(calcite("bigquery") is HtCalciteBigQueryDialect)
        assertTrue(calcite("bigquery_standard_sql") is BigQuerySqlDialect)
        assertEquals("Must implement nosuchdb", assertThrows<AssertionError> { calcite("nosuchdb") }.message)
    }
}
