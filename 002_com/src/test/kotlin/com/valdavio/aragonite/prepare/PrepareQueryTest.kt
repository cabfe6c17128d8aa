/*
 * Holds the shared fixtures of the prepare tests and checks end-to-end query preparation on
 * PostgreSQL. tables recreates two small tables with fixed rows; it runs once before this class
 * and is also called by the other prepare test classes before they query. lexp rewrites
 * ${view.field} references so that dynamic and templated expressions compile without the real
 * expression compiler, and prepare builds a fresh orders explore on each call. Prepared SQL is
 * executed with SqlGenerationTest.rows, and the rows are compared as strings.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.LookmlTestSupport.internalParams
import com.valdavio.aragonite.LookmlTestSupport.model
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.LexpHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import com.valdavio.algebra.SqlGenerationTest.Companion.URL
import java.sql.DriverManager

class PrepareQueryTest {
    companion object {
        fun rows(sql: String) = com.valdavio.algebra.SqlGenerationTest.rows(sql)

        @JvmStatic
        @BeforeAll
        fun tables() {
            // Loads the PostgreSQL JDBC driver before connecting to the shared test database URL.
            Class.forName("org.postgresql.Driver")
            // Dropping the tables first makes the call repeatable, so every caller starts from the
            // same five orders and two customers whatever earlier tests did.
            DriverManager.getConnection(URL).use { c ->
                c.createStatement().execute("""
                    DROP TABLE IF EXISTS prepare_orders, prepare_customers;
                    CREATE TABLE prepare_customers (id int primary key, name varchar(20));
                    CREATE TABLE prepare_orders (id int primary key, status varchar(20), amount numeric(10,2), customer_id int, created_at timestamp);
                    INSERT INTO prepare_customers VALUES (1,'ann'),(2,'bob');
                    INSERT INTO prepare_orders VALUES (1,'new',10,1,'2024-01-05'),(2,'paid',20,1,'2024-02-07'),
                      (3,'paid',3,2,'2024-01-09'),(4,'new',7,2,'2024-02-11'),
                      (5,NULL,1,1,'2024-02-12');
                """)
            }
        }

        // Stands in for the caller's expression compiler: ${view.field} becomes the field's column.
        val lexp = object : LexpHandler {
            // For example, "${orders.amount} * 2" becomes "orders.amount * 2". Every result is
            // typed number with no error, and the other arguments are ignored.
            override fun parseToSql(
                lexpSrc: String, lexpCompileType: LexpHandler.LexpCompileType, fieldMap: Map<String, com.valdavio.aragonite.interfaces.Field>,
                viewScope: String?, explore: Explore, queryTimezone: String?, filterGenerator: LexpHandler.FilterGenerator,
            ) = LexpHandler.LexpSqlParseResult(lexpSrc.replace(Regex("""\$\{(\w+)\.(\w+)}"""), "$1.$2"), "number", null)
        }

        /**
         * The default explore is evaluated on each call, so every prepared query uses a newly
         * built model.
         */
        fun prepare(raw: Map<String, Any?>, explore: Explore = model("/aragonite/prepare.model.yaml").explore("orders")) =
            explore.prepareQuery(Aragonite.QueryParamsFromRaw(raw), internalParams(), lexp)
    }

    @Test
    fun `a prepared query's SQL returns its rows and totals on PostgreSQL`() {
        val prepared = prepare(mapOf(
            "fields" to listOf("customers.name", "orders.created_month", "orders.total_amount", "max_amount"),
            "filters" to mapOf("orders.status" to "paid,new"),
            "sorts" to listOf("customers.name desc"),
            "pivots" to listOf("orders.created_month"),
            "limit" to 10,
            "total" to true,
            "dynamic_fields" to """[{"measure": "max_amount", "based_on": "orders.amount", "type": "max"}]""",
        ))
        // The status filter paid,new excludes order 5, whose status is NULL.
        assertTrue(prepared.issues(true).errors().isEmpty(), prepared.issues(true).issues().map { it.finalMessage }.toString())
        val sql = prepared.mainSql()
        // Rows are sorted by name descending, so bob comes before ann, and pivoted by month. Ann's
        // February total is 20 because order 5's amount of 1 is filtered out. Only the first four
        // columns are compared, and the totals are 3+10=13 for January and 7+20=27 for February.
        assertEquals(listOf(
            listOf("2024-01", "bob", "3.00", "3.00"), listOf("2024-02", "bob", "7.00", "7.00"),
            listOf("2024-01", "ann", "10.00", "10.00"), listOf("2024-02", "ann", "20.00", "20.00"),
        ), rows(sql).map { it.take(4) }, sql)
        // totals per pivot column
        assertEquals(listOf(listOf("2024-01", "13.00"), listOf("2024-02", "27.00")),
            rows(prepared.totalsSql()!!).map { it.take(2) }, prepared.totalsSql())
    }

    @Test
    fun `an unknown filter gives its issue and the known fields still run`() {
        // orders.nope is both a field and a filter, while the query still groups and sorts on
        // orders.status.
        val prepared = prepare(mapOf("fields" to listOf("orders.status", "orders.nope"), "filters" to mapOf("orders.nope" to "x"), "sorts" to listOf("orders.status")))
        assertTrue(prepared.issues(true).issues().any { "orders.nope" in it.finalMessage }, prepared.issues(true).issues().map { it.finalMessage }.toString())
        // PostgreSQL sorts NULL after other values in ascending order, so the NULL status comes
        // last.
        assertEquals(listOf(listOf("new"), listOf("paid"), listOf(null)), rows(prepared.mainSql()))
    }
}
