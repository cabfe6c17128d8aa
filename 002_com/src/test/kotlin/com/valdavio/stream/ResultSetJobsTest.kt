package com.valdavio.stream

import com.valdavio.stream.adapter.RubyAPI
import com.valdavio.stream.resultset.ColumnPivotType
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.ResultSet
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.inmemory.InMemoryResultSet
import com.valdavio.stream.resultset.pivot.PivotSortField
import com.valdavio.stream.resultset.pivot.PivotedResultSet
import com.valdavio.stream.resultset.pivot.PivotedResultOrdering
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.sql.DriverManager
import java.sql.Types

/** Rows of a result set as (row type, cell objects), numbers compared as doubles. */
fun rowsOf(resultSet: ResultSet): List<Pair<RowType, List<Any?>>> {
    val rows = mutableListOf<Pair<RowType, List<Any?>>>()
    resultSet.eachRow { row ->
        val cells = mutableListOf<Any?>()
        row.eachCell { cells += (it.`object` as? Number)?.toDouble() ?: it.`object` }
        rows += row.rowType to cells
    }
    return rows
}

class ResultSetJobsTest {
    private val sales = """
        select * from (values ('east', 'a', 10.0, 0, 7), ('east', 'b', 20.0, 0, 7), ('east', null, 30.0, 1, 7),
          ('west', 'a', 30.0, 0, 7), ('west', null, 30.0, 1, 7), (null, null, 60.0, 2, 7))
          as t(region, cat, amount, sub, hidden)
    """

    private fun totals(labels: List<String>, vararg rows: List<Any?>) =
        InMemoryResultSet.fromRawData(rows.toList(), labels, labels.map { ColumnType.UNKNOWN })

    @Test
    fun `a JDBC result is subtotaled, pivoted, totaled and projected`() {
        Class.forName("org.postgresql.Driver")
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").use { connection ->
            val subtotaled = connection.createStatement().executeQuery(sales).let { jdbc ->
                RubyAPI.buildResultSet(jdbc, listOf("region", "cat", "amount"), PivotedResultOrdering.ByPivotColumn,
                    listOf("region", "cat"), listOf("amount"), null, listOf("region"), "sub", null,
                    totals(listOf("amount"), listOf(60.0)), true, null)
            }
            assertEquals(listOf("region", "cat", "amount"), subtotaled.metadata.columnLabels)
            assertEquals(listOf(
                RowType.DEFAULT to listOf("east", "a", 10.0), RowType.DEFAULT to listOf("east", "b", 20.0),
                RowType.SUBTOTAL to listOf("east", null, 30.0), RowType.DEFAULT to listOf("west", "a", 30.0),
                RowType.SUBTOTAL to listOf("west", null, 30.0), RowType.TOTAL to listOf(null, null, 60.0),
            ), rowsOf(subtotaled))

            val pivoted = connection.createStatement()
                .executeQuery("select region, cat, amount from ($sales) s where sub = 0 order by region, cat").let { jdbc ->
                    RubyAPI.buildResultSet(jdbc, listOf("region", "cat", "amount"), PivotedResultOrdering.ByPivotColumn,
                        listOf("region"), listOf("amount"), listOf("cat"), null, null, null,
                        totals(listOf("cat", "amount"), listOf("a", 40.0), listOf("b", 20.0)), true, null)
                }
            assertEquals(listOf("region", "amount", "amount"), pivoted.metadata.columnLabels)
            assertEquals(listOf(null, mapOf("cat" to "a"), mapOf("cat" to "b")),
                pivoted.metadata.columns.map { (it.pivotType as? ColumnPivotType.Pivoted)?.pivotColumn })
            assertEquals(listOf(
                RowType.DEFAULT to listOf("east", 10.0, 20.0), RowType.DEFAULT to listOf("west", 30.0, null),
                RowType.TOTAL to listOf(null, 40.0, 20.0),
            ), rowsOf(pivoted))
        }
    }

    @Test
    fun `pivot totals stay under their columns when ordered by aggregate field and sorted pivots`() {
        Class.forName("org.postgresql.Driver")
        DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "").use { connection ->
            val jdbc = connection.createStatement().executeQuery(
                "select * from (values ('east', 'Q1', 10.0, 1), ('east', 'Q2', 20.0, 2), ('west', 'Q3', 30.0, 3)) as t(region, q, amount, n)")
            val pivoted = RubyAPI.buildResultSet(jdbc, listOf("region", "q", "amount", "n"), PivotedResultOrdering.ByAggregateField,
                listOf("region"), listOf("amount", "n"), listOf("q"), null, null, null,
                totals(listOf("q", "amount", "n"), listOf("Q1", 10.0, 1), listOf("Q2", 20.0, 2), listOf("Q3", 30.0, 3)),
                true, listOf(PivotSortField("q", true)))
            assertEquals(RowType.TOTAL to listOf(null, 30.0, 20.0, 10.0, 3.0, 2.0, 1.0), rowsOf(pivoted).last())
        }
    }

    @Test
    fun `in-memory result sets are built from cached rows and copied`() {
        val cached = RubyAPI.fromCachedRubyData(listOf(mapOf("n" to 1, "price" to BigDecimal("2.50"))),
            listOf("n", "price"), listOf(Types.INTEGER, Types.DECIMAL))
        val copy = RubyAPI.fromResultSet(cached)
        assertEquals(listOf(ColumnType.INT, ColumnType.DECIMAL), copy.metadata.columns.map { it.type })
        assertEquals(listOf(RowType.DEFAULT to listOf(1.0, 2.5)), rowsOf(copy))
        assertEquals("2.50", mutableListOf<String?>().also { l -> copy.eachRow { l += it["price"]?.string } }.single())
    }

    @Test
    fun `a pivot on two fields with no pivot values keeps one empty pivot column`() {
        val source = InMemoryResultSet.fromRawData(listOf(), listOf("region", "cat", "year", "amount"),
            listOf(ColumnType.UNKNOWN, ColumnType.UNKNOWN, ColumnType.UNKNOWN, ColumnType.UNKNOWN))
        val pivoted = PivotedResultSet(source, listOf(), listOf("cat", "year"), listOf("amount"), listOf("region"))
        assertEquals(listOf("region", "amount"), pivoted.metadata.columnLabels)
        assertEquals(listOf(null, mapOf("cat" to null, "year" to null)),
            pivoted.metadata.columns.map { (it.pivotType as? ColumnPivotType.Pivoted)?.pivotColumn })
    }
}
