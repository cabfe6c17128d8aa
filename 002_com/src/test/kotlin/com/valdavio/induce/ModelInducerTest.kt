/*
 * Drives ModelInducer two ways over the same two queries against a freshly created induce schema.
 * The command-line Launcher prints LookML, captured through a PrintStream, and ModelInducerService
 * takes a JSON request and returns JSON. Both outputs must hold the snippets in PARTS: a customers
 * view, a summed amount measure, a time dimension and an orders explore joining customers. A query
 * that can't parse is marked invalid in the JSON while the rest still induce, but it makes the
 * command line throw with the query in its message.
 */
package com.valdavio.induce

import com.valdavio.algebra.PostgresTestDialect
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.sql.DriverManager
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Induces a model from queries over a small schema in the PostgreSQL of this machine. */
class ModelInducerTest {
    companion object {
        const val URL = "jdbc:postgresql://127.0.0.1:5432/test"
        val QUERIES = listOf(
            "select c.name, sum(o.amount) from induce.orders o join induce.customers c on o.customer_id = c.id group by c.name",
            "select o.placed, count(*) from induce.orders o group by o.placed",
        )

        /**
         * Snippets expected in either output; JSON escapes newlines, so the service test escapes
         * each newline before searching.
         */
        val PARTS = listOf("view: customers {", "measure: total_amount {\n    type: sum", "type: time",
            "explore: orders {\n  join: customers {", "sql_on: \${customers.id} = \${orders.customer_id};;")

        @JvmStatic
        @BeforeAll
        fun schema() {
            // Loads the PostgreSQL driver class before DriverManager asks for a connection.
            Class.forName("org.postgresql.Driver")
            DriverManager.getConnection(URL, "postgres", "").use { c ->
                c.createStatement().use { s ->
                    s.execute("drop schema if exists induce cascade")
                    s.execute("create schema induce")
                    s.execute("create table induce.customers (id int primary key, name varchar(40))")
                    // orders.customer_id references customers.id, the same pair of columns that
                    // the expected sql_on joins.
                    s.execute("create table induce.orders (id int primary key, customer_id int references induce.customers(id), amount numeric(10,2), placed date)")
                }
            }
        }
    }

    private fun run(vararg args: String): String {
        val bytes = ByteArrayOutputStream()
        // The true argument turns on auto-flush, so the printed text is in bytes when perform
        // returns.
        Launcher(arrayOf(*args), PrintStream(bytes, true)).perform()
        return bytes.toString()
    }

    @Test
    fun commandLinePrintsLookml(@TempDir dir: File) {
        val file = File(dir, "queries.sql")
        // Joins the queries with a semicolon and newline and ends with one too, so every statement
        // is terminated.
        file.writeText(QUERIES.joinToString(";\n", postfix = ";\n"))
        // URL, user and the empty password come first, then the dialect and schema options, then
        // the query file.
        val out = run(URL, "postgres", "", "--dialect", "POSTGRESQL", "--schema", "induce", file.path)
        for (part in PARTS) assertTrue(out.contains(part), out)
        // With no arguments the launcher prints usage instead of inducing.
        assertTrue(run().startsWith("Usage:"))
    }

    /**
     * Builds the request as JSON with the same data source, the DEFAULT log format and labels off,
     * and hands it to the service with the Postgres test dialect.
     */
    private fun induce(queries: List<String>) = ModelInducerService.induce(ModelInducer.jsonObjectMapper.writeValueAsString(mapOf(
        "data_source" to mapOf("url" to URL, "username" to "postgres", "password" to "",
            "driver" to "org.postgresql.Driver", "properties" to mapOf<String, String>(),
            "catalog" to null, "schema" to "induce"),
        "query_log_format" to "DEFAULT", "query_log" to queries.joinToString(";\n", postfix = ";\n"),
        "generate_label" to false)), PostgresTestDialect.dialect)

    @Test
    fun serviceReturnsTheSameModel() {
        val json = induce(QUERIES)
        for (part in PARTS) assertTrue(json.contains(part.replace("\n", "\\n")), json)
    }

    // The JSON form marks a query that can't parse invalid and induces the rest; the LookML text refuses it by name.
    @Test
    fun aQueryThatCannotParseIsReported(@TempDir dir: File) {
        val bad = "select from induce.orders where"
        val json = induce(QUERIES + bad)
        // The JSON must flag the bad query yet still include the customers view induced from the
        // good ones.
        assertTrue(json.contains("\"valid\":false") && json.contains("customers"), json)
        val file = File(dir, "queries.sql")
        file.writeText((QUERIES + bad).joinToString(";\n", postfix = ";\n"))
        val e = assertThrows(IllegalArgumentException::class.java) {
            run(URL, "postgres", "", "--dialect", "POSTGRESQL", "--schema", "induce", file.path)
        }
        assertTrue(e.message!!.contains(bad), e.message)
    }
}
