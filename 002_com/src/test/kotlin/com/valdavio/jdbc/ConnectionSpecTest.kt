/*
 * Checks that ConnectionSpec opens a working DataSource for PostgreSQL on localhost and that the
 * bundled SCOTT data set opens through HSQLDB. firstValue runs a query and returns the first
 * column of the first row as a string.
 */
package com.valdavio.jdbc

import com.google.common.collect.ImmutableMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import javax.sql.DataSource

class ConnectionSpecTest {
    private fun DataSource.firstValue(sql: String): String = connection.use { c ->
        c.createStatement().executeQuery(sql).use { rs -> rs.next(); rs.getString(1) }
    }

    @Test
    fun `a connection spec pools connections to PostgreSQL`() {
        val postgres = ConnectionSpec("jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", "postgres", "", null, null, ImmutableMap.of())
        assertEquals("2", postgres.dataSource.firstValue("SELECT 1 + 1"))
    }

    @Test
    fun `an HSQLDB sample data set opens from its package`() {
        assertEquals("14", DataSet.SCOTT.spec().dataSource.firstValue("SELECT COUNT(*) FROM \"SCOTT\".\"EMP\""))
    }
}
