/*
 * Runs SQL produced by the algebra package on a local PostgreSQL database called test and compares
 * the rows that come back. The companion object creates three tables once, before any test runs.
 * It also holds a shared explore (an orders view LEFT joined to a users view), a request and an
 * information schema. Tests either build a writer with HTToCalciteAdapter or build a plain Calcite
 * RelBuilder plan and rewrite it with a rule or a rollup rewriter. Either way the result is turned
 * into SQL and read back through rows, which returns every value as text.
 */
package com.valdavio.algebra

import com.valdavio.algebra.plan.AggregateProjectReaggregateRule
import com.valdavio.lookml_common.DateType
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.Direction
import com.valdavio.lookml_common.LookmlObjectTypes.Explore
import com.valdavio.lookml_common.LookmlObjectTypes.Field
import com.valdavio.lookml_common.LookmlObjectTypes.InformationSchemaColumnSimple
import com.valdavio.lookml_common.LookmlObjectTypes.InformationSchemaSchemaSimple
import com.valdavio.lookml_common.LookmlObjectTypes.InformationSchemaSimple
import com.valdavio.lookml_common.LookmlObjectTypes.InformationSchemaTableSimple
import com.valdavio.lookml_common.LookmlObjectTypes.Join
import com.valdavio.lookml_common.LookmlObjectTypes.JoinType
import com.valdavio.lookml_common.LookmlObjectTypes.Materialization
import com.valdavio.lookml_common.LookmlObjectTypes.SortField
import com.valdavio.lookml_common.LookmlObjectTypes.Type
import com.valdavio.lookml_common.LookmlObjectTypes.View
import org.apache.calcite.plan.hep.HepPlanner
import org.apache.calcite.plan.hep.HepProgramBuilder
import org.apache.calcite.rel.rel2sql.RelToSqlConverter
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlSelectKeyword
import org.apache.calcite.sql.`fun`.SqlCase
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.tools.Frameworks
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.ImmutableBitSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.sql.DriverManager

/** SQL for queries on an explore, run on the PostgreSQL of this machine (db test). */
class SqlGenerationTest {
    companion object {
        /**
         * Points at localhost port 5432, database test, user postgres; the URL carries no
         * password.
         */
        const val URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"

        /**
         * Opens a fresh connection for each call. Lines starting with "--" are dropped first,
         * which removes the comment the writer can put ahead of the query. Every column is read
         * with getString, so numeric(10,2) 30 arrives as "30.00" and SQL NULL arrives as null.
         * generateSequence stops when rs.next() returns false.
         */
        fun rows(sql: String): List<List<String?>> = DriverManager.getConnection(URL).use { c ->
            c.createStatement().executeQuery(sql.lines().filterNot { it.startsWith("--") }.joinToString("\n")).use { rs ->
                generateSequence { if (rs.next()) (1..rs.metaData.columnCount).map { rs.getString(it) } else null }.toList()
            }
        }

        @JvmStatic
        @BeforeAll
        fun tables() {
            // Named, since a driver on the classpath that fails to load stops DriverManager's scan.
            Class.forName("org.postgresql.Driver")
            // The tables are dropped and recreated on every run. algebra_mat holds totals per user
            // name over all orders: ann 10+20=30, bob 3+30=33, cy 7. Its quoted column names match
            // the explore's field names.
            DriverManager.getConnection(URL).use { c ->
                c.createStatement().execute(
                    """DROP TABLE IF EXISTS algebra_orders, algebra_users, algebra_mat;
                    CREATE TABLE algebra_users (id int primary key, name varchar(20));
                    CREATE TABLE algebra_orders (id int primary key, user_id int, amount numeric(10,2), created_at timestamp);
                    INSERT INTO algebra_users VALUES (1,'ann'),(2,'bob'),(3,'cy');
                    INSERT INTO algebra_orders VALUES (1,1,10,'2024-01-05'),(2,1,20,'2024-02-07'),(3,2,3,'2024-01-09'),
                      (4,2,30,'2024-02-01'),(5,3,7,'2024-03-03');
                    CREATE TABLE algebra_mat AS SELECT u.name AS "users.name", SUM(o.amount) AS "orders.total_amount"
                      FROM algebra_orders o LEFT JOIN algebra_users u ON o.user_id = u.id GROUP BY 1"""
                )
            }
        }

        /**
         * Two plain numeric dimensions, a month dimension taken from created_at, and two measures.
         * Each measure's originalSql keeps the unaggregated expression next to its aggregate SQL.
         */
        private val orders = View("orders", "algebra_orders", listOf(
            Field("orders.id", Type.NUMBER, "orders.id"),
            Field("orders.amount", Type.NUMBER, "orders.amount"),
            Field("orders.created_month", Type.DATE, "orders.created_at", dateType = DateType.DATE_MONTH),
            Field("orders.total_amount", Type.AGGREGATE, "SUM(\${orders.amount})", aggregateType = AggregateType.SUM, originalSql = "\${orders.amount}"),
            Field("orders.count", Type.AGGREGATE, "COUNT(\${orders.id})", aggregateType = AggregateType.COUNT, originalSql = "\${orders.id}"),
        ))
        private val users = View("users", "algebra_users", listOf(Field("users.name", Type.STRING, "users.name")))
        /**
         * A LEFT OUTER join to algebra_users under the view name users, with the join condition
         * written in view.field terms.
         */
        private val join = Join("algebra_users", JoinType.LEFT_OUTER, "users", sqlOn = "orders.user_id = users.id")
        /**
         * Groups by user name, sums amounts and counts orders, keeps orders with amount > 5, sorts
         * by count descending and keeps 2 rows.
         */
        private val request = Request(
            tableName = "algebra_orders AS orders", baseView = "orders",
            groupedFields = listOf("users.name"), aggregateFields = listOf("orders.total_amount", "orders.count"),
            conditionDefs = mapOf("orders.amount" to ConditionDef("\${orders.amount} > 5", null)),
            resultsSortFields = listOf(SortField("orders.count", Direction.DESC)), limit = 2, joins = listOf(join),
        )
        /**
         * Describes both tables' columns with PostgreSQL type names in the default schema public.
         * The first test runs once with this schema and once without any.
         */
        private val infoSchema = InformationSchemaSimple(listOf(InformationSchemaSchemaSimple("public", listOf(
            InformationSchemaTableSimple("algebra_orders", listOf("id" to "integer", "user_id" to "integer", "amount" to "numeric", "created_at" to "timestamp")
                .map { InformationSchemaColumnSimple(it.first, it.second) }),
            InformationSchemaTableSimple("algebra_users", listOf(InformationSchemaColumnSimple("id", "integer"), InformationSchemaColumnSimple("name", "varchar"))),
        ))), defaultSchemaName = "public", cacheKey = "algebra-test")
    }

    @Test
    fun `grouped, filtered, sorted and limited query on a join returns its rows, with or without a schema`() {
        for (schema in listOf(null, infoSchema)) {
            val writer = HTToCalciteAdapter.createSqlWriterFromExplore(Explore(listOf(orders, users)), null, PostgresTestDialect.dialect, schema)
            // The writer's result destructures into the SQL text, the materializations used and
            // the views the query touched.
            val (sql, used, views) = writer.sqlWithMaterializationsUsed(request)
            // Trace: the filter amount > 5 drops bob's order of 3. That leaves ann 10+20 = 30.00
            // with count 2, bob 30.00 with count 1 and cy 7.00 with count 1. ann comes first as
            // the highest count, and the expected second row is bob.
            assertEquals(listOf(listOf("ann", "30.00", "2"), listOf("bob", "30.00", "1")), rows(sql))
            // This explore has no materializations, so none is used. Both views appear because the
            // query reads users.name as well as orders fields.
            assertEquals(listOf<String>(), used.toList())
            assertEquals(setOf("orders", "users"), views.toSet())
        }
    }

    @Test
    fun `subtotals by user over months, from a JSON request`() {
        val writer = HTToCalciteAdapter.createSqlWriter(Explore(listOf(orders, users)), null, PostgresTestDialect.dialect)
        // The JSON keys are the snake_case forms of Request's fields; subtotal_field_sets asks for
        // a subtotal over users.name alone.
        val json = """{"table_name": "algebra_orders AS orders", "base_view": "orders",
            "grouped_fields": ["users.name", "orders.created_month"], "aggregate_fields": ["orders.total_amount"],
            "subtotal_field_sets": [["users.name"]],
            "joins": [{"table": "algebra_users", "type": "LEFT_OUTER", "view_name": "users", "sql_on": "orders.user_id = users.id"}]}"""
        // sqlForWriter returns a map, and the SQL text sits under the key "sql".
        val sql = HTToCalciteAdapter.sqlForWriter(writer, json)["sql"] as String
        // take(3) keeps name, month and total. In PostgreSQL, ORDER BY 1, 2 sorts null months last
        // within each name. So ann's rows are 2024-01 (10.00), 2024-02 (20.00), then her subtotal
        // (null, 30.00). Counting rows: ann 2+1, bob 2+1, cy 1+1, which gives 8.
        val result = rows("$sql ORDER BY 1, 2").map { it.take(3) }
        assertEquals(listOf("ann", "2024-01", "10.00"), result[0])
        assertEquals(listOf("ann", null, "30.00"), result[2])
        assertEquals(8, result.size)
        // A key that Request does not have is rejected with a Jackson JsonProcessingException
        // rather than ignored.
        org.junit.jupiter.api.assertThrows<com.fasterxml.jackson.core.JsonProcessingException> {
            HTToCalciteAdapter.sqlForWriter(writer, """{"table_name": "orders", "base_view": "orders", "no_such_key": 1}""")
        }
    }

    @Test
    fun `a materialization is used when it holds the query's fields and explained when it doesn't`() {
        // Describes exactly what algebra_mat holds: totals grouped by user name over the same
        // join.
        val materializationRequest = Request("algebra_orders AS orders", "orders", groupedFields = listOf("users.name"),
            aggregateFields = listOf("orders.total_amount"), joins = listOf(join))
        // With explainLackOfUse set, the writer puts a comment in the SQL saying why it skipped
        // this materialization.
        val explore = Explore(listOf(orders, users), listOf(Materialization("algebra_mat", materializationRequest, "by_user", explainLackOfUse = true)))
        val writer = HTToCalciteAdapter.createSqlWriterFromExplore(explore, null, PostgresTestDialect.dialect, infoSchema)
        // Dropping the count, the filter, the sort and the limit leaves only fields that
        // algebra_mat holds.
        val fits = request.copy(aggregateFields = listOf("orders.total_amount"), conditionDefs = mapOf(), resultsSortFields = listOf(), limit = null)
        val (sql, used) = writer.sqlWithMaterializationsUsed(fits)
        assertEquals(listOf("algebra_mat"), used.toList())
        // These are the stored totals, including bob's order of 3, because this request has no
        // amount filter.
        assertEquals(listOf(listOf("ann", "30.00"), listOf("bob", "33.00"), listOf("cy", "7.00")), rows("$sql ORDER BY 1"))

        // The full request also asks for orders.count, which the materialization lacks.
        val notFitting = writer.sqlWithMaterializationsUsed(request)
        assertEquals(listOf<String>(), notFitting.materializationsUsed.toList())
        // The explanation is the first line of the SQL; rows removes that line before running the
        // query.
        assertTrue(notFitting.sql.startsWith("-- Did not use by_user; it does not include the following fields in the query: orders.count"), notFitting.sql)
    }

    @Test
    fun `a filtered measure sums only the rows its filter keeps`() {
        // Sums amount only over rows where amount > 15. Those are 20 and 30, so the total is
        // 50.00.
        val big = Field("orders.big_amount", Type.AGGREGATE, "SUM(\${orders.amount})", aggregateType = AggregateType.SUM,
            originalSql = "\${orders.amount}", sqlAggregateFilterCondition = "\${orders.amount} > 15")
        val writer = HTToCalciteAdapter.createSqlWriter(Explore(listOf(orders.copy(fields = orders.fields + big))), null, PostgresTestDialect.dialect)
        val sql = writer.sqlWithMaterializationsUsed(Request("algebra_orders AS orders", "orders", aggregateFields = listOf("orders.big_amount"))).sql
        assertEquals(listOf(listOf("50.00")), rows(sql))
    }

    @Test
    fun `druid's COUNT DISTINCT of a CASE is the count when every row meets the condition`() {
        val z = SqlParserPos.ZERO
        val x = SqlIdentifier("x", z)
        // Builds CASE WHEN x > 0 THEN x ELSE NULL END.
        val case = SqlCase(z, null, SqlNodeList.of(SqlStdOperatorTable.GREATER_THAN.createCall(z, x, SqlLiteral.createExactNumeric("0", z))),
            SqlNodeList.of(x), SqlLiteral.createNull(z))
        val count = SqlStdOperatorTable.COUNT.createCall(SqlSelectKeyword.DISTINCT.symbol(z), z, case)
        val sql = count.toSqlString(Dialects.htToCalcite(PostgresTestDialect.named("druid"))).sql
        // All of 1, 2 and 3 are positive, so the count written in the druid dialect must come to 3
        // when PostgreSQL runs it.
        assertEquals(listOf(listOf("3")), rows("SELECT $sql FROM (VALUES (1), (2), (3)) AS t(x)"))
    }

    @Test
    fun `re-aggregating over a filter on a boolean column keeps the filter`() {
        val b = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true)).build())
        // The rows (a, b, flag) are (1,10,true), (1,20,false) and (2,5,true).
        b.values(arrayOf("a", "b", "flag"), 1, 10, true, 1, 20, false, 2, 5, true)
        b.filter(b.field("flag")).project(b.field("a"), b.field("b"))
        val planner = HepPlanner(HepProgramBuilder().addRuleCollection(AggregateProjectReaggregateRule.rules(false)).build())
        // Sums b by a over the filtered rows, so the result should be 1→10 and 2→5. If the rewrite
        // dropped the filter, group 1 would sum to 30.
        planner.root = b.aggregate(b.groupKey(0), b.sum(b.field(1))).build()
        val sql = RelToSqlConverter(PostgresqlSqlDialect.DEFAULT).visitRoot(planner.findBestExp()).asStatement()
            .toSqlString(PostgresqlSqlDialect.DEFAULT).sql
        assertEquals(listOf(listOf("1", "10"), listOf("2", "5")), rows("$sql ORDER BY 1"))
    }

    @Test
    fun `subtotals with dividers group each set by its own fields and keep a measure's filter, in either strategy`() {
        val config = Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true)).build()
        for (dividers in listOf(true, false)) {
            // The input holds a before b, while the subtotals roll up in the order b, a.
            val b = RelBuilder.create(config)
            // The rows (a, keep, b, x) are (a1,true,b1,1), (a1,false,b2,2) and (a2,true,b1,4).
            b.values(arrayOf("a", "keep", "b", "x"), "a1", true, "b1", 1, "a1", false, "b2", 2, "a2", true, "b1", 4)
            // Grouping sets by column index: {a, b}, {b} and the grand total {}.
            val sets = listOf(ImmutableBitSet.of(0, 2), ImmutableBitSet.of(2), ImmutableBitSet.of())
            // The sum counts only rows where keep is true. The b2 row has keep false, so every
            // group made only of that row sums to null.
            b.aggregate(b.groupKey(ImmutableBitSet.of(0, 2), sets), b.sum(b.field("x")).filter(b.field("keep")).`as`("s"))
            val rewriter = if (dividers) RollupWithDividersRewriter(config, listOf("b", "a")) else RollupGroupingSetsRewriter(config, listOf("b", "a"))
            val sql = RelToSqlConverter(PostgresqlSqlDialect.DEFAULT).visitRoot(rewriter.rewrite(b.build())).asStatement()
                .toSqlString(PostgresqlSqlDialect.DEFAULT).sql
            // The two strategies place the columns differently, so each picks the b, a and sum
            // columns by its own positions. The set ignores row order.
            val byB = rows(sql).map { it.slice(if (dividers) listOf(1, 3, 4) else listOf(0, 1, 2)) }.toSet()
            // Trace: (b1,a1) gives 1, (b2,a1) gives null, (b1,a2) gives 4, the b1 subtotal gives
            // 1+4=5, b2 gives null, and the grand total gives 5. The SQL is the failure message.
            assertEquals(setOf(listOf("b1", "a1", "1"), listOf("b2", "a1", null), listOf("b1", "a2", "4"), listOf("b1", null, "5"),
                listOf("b2", null, null), listOf(null, null, "5")), byB, sql)
        }
    }
}
