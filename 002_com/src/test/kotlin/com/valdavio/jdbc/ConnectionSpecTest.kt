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
    fun `a connection spec pools connections to PostgreSQL and MariaDB`() {
        val postgres = ConnectionSpec("jdbc:postgresql://127.0.0.1:5432/test", "org.postgresql.Driver", "postgres", "", null, null, ImmutableMap.of())
        assertEquals("2", postgres.dataSource.firstValue("SELECT 1 + 1"))
        val mariadb = ConnectionSpec("jdbc:mariadb://127.0.0.1:3306/test", "org.mariadb.jdbc.Driver", "root", "", null, null, ImmutableMap.of())
        assertEquals("test", mariadb.dataSource.firstValue("SELECT DATABASE()"))
    }

    @Test
    fun `a pool built around a driver instance connects`() {
        val pool = DBCPDataSourceFactory.getDBCPDataSource(org.postgresql.Driver())
        pool.url = "jdbc:postgresql://127.0.0.1:5432/test"
        pool.username = "postgres"
        assertEquals("test", pool.firstValue("SELECT current_database()"))
    }

    @Test
    fun `the HSQLDB sample data sets open from their packages`() {
        assertEquals("14", DataSet.SCOTT.spec().dataSource.firstValue("SELECT COUNT(*) FROM \"SCOTT\".\"EMP\""))
        assertEquals("10281", DataSet.FOODMART.spec().dataSource.firstValue("SELECT COUNT(*) FROM \"foodmart\".\"customer\""))
    }
}
