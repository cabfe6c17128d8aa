/*
 * Checks that Dialects.htToCalcite maps each test dialect name to a Calcite SqlDialect, and that
 * an unknown name is refused with an AssertionError. It also checks how those dialects write
 * particular calls and literals. Each test builds SqlNode calls at SqlParserPos.ZERO, or a small
 * RelBuilder plan, and compares the text from toSqlString with an expected string, so no database
 * is involved.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.dialect.BigQuerySqlDialect
import org.apache.calcite.sql.dialect.PostgresqlSqlDialect
import org.apache.calcite.rel.rel2sql.RelToSqlConverter
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.tools.Frameworks
import org.apache.calcite.tools.RelBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class DialectsTest {
    /**
     * Every test goes through this helper, so each name used here must be one that
     * PostgresTestDialect.named accepts.
     */
    private fun calcite(name: String) = Dialects.htToCalcite(PostgresTestDialect.named(name))

    @Test
    fun `HT dialect names map to Calcite dialects, an unknown name is refused`() {
        // assertSame checks identity, so postgres must yield Calcite's shared DEFAULT instance and
        // not a new dialect object.
        assertSame(PostgresqlSqlDialect.DEFAULT, calcite("postgres"))
        assertTrue(calcite("mysql") is HtCalciteMysqlDialect)
        assertTrue(calcite("bigquery") is HtCalciteBigQueryDialect)
        assertTrue(calcite("bigquery_standard_sql") is BigQuerySqlDialect)
        // assertThrows returns the thrown error, so the exact message text can be compared as well
        // as its type.
        assertEquals("Must implement nosuchdb", assertThrows<AssertionError> { calcite("nosuchdb") }.message)
    }

    @Test
    fun `SUBSTRING without a length and LISTAGG without a separator are written, not refused`() {
        val z = SqlParserPos.ZERO
        val substring = SqlStdOperatorTable.SUBSTRING.createCall(z, SqlLiteral.createCharString("abc", z), SqlLiteral.createExactNumeric("2", z))
        for (name in listOf("hypersql", "snowflake")) {
            // The dialect name is passed as the assertion message, so a failure reports which
            // dialect wrote the wrong text.
            assertEquals("SUBSTRING('abc' FROM 2)", substring.toSqlString(calcite(name)).sql, name)
        }
        val listagg = SqlStdOperatorTable.LISTAGG.createCall(z, SqlLiteral.createCharString("abc", z))
        // Every space is removed before the compare, so only the function name and its argument
        // count and order are tested, not the spacing the MySQL writer uses.
        assertEquals("GROUP_CONCAT('abc')", listagg.toSqlString(calcite("mysql")).sql.replace(" ", ""))
    }

    @Test
    fun `legacy BigQuery joins two queries with UNION ALL and keeps every COALESCE operand`() {
        val z = SqlParserPos.ZERO
        val bq = calcite("bigquery")
        val union = SqlStdOperatorTable.UNION_ALL.createCall(z, SqlLiteral.createExactNumeric("1", z), SqlLiteral.createExactNumeric("2", z))
        // The regex deletes any whitespace or line break just before a ')', so the check does not
        // depend on how the writer lays out each parenthesised query.
        assertEquals("(1) UNION ALL (2)", union.toSqlString(bq).sql.replace(Regex("\\s+\\)"), ")"))
        val coalesce = SqlStdOperatorTable.COALESCE.createCall(z, SqlLiteral.createNull(z), SqlLiteral.createExactNumeric("1", z), SqlLiteral.createExactNumeric("0", z))
        // The first operand is NULL; the expected text still lists all three operands in their
        // original order.
        assertEquals("COALESCE(NULL, 1, 0)", coalesce.toSqlString(bq).sql)
    }

    @Test
    fun `Hive and BigQuery double a backslash in a literal, and Hive sorts nulls where asked`() {
        // In Kotlin source this is C:\temp\ with single backslashes, and each one must appear
        // doubled in the written literal.
        val path = SqlLiteral.createCharString("C:\\temp\\", SqlParserPos.ZERO)
        for (name in listOf("hive2", "bigquery", "bigquery_standard_sql")) {
            assertEquals("'C:\\\\temp\\\\'", path.toSqlString(calcite(name)).sql, name)
        }
        // An empty root schema is enough because values() builds its rows inline and needs no
        // table.
        val b = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true)).build())
        // Two rows with columns x and y: (1, 2) and (null, null). Sort on x descending with nulls
        // first, then on y ascending with nulls last.
        b.values(arrayOf("x", "y"), 1, 2, null, null).sort(b.nullsFirst(b.desc(b.field("x"))), b.nullsLast(b.field("y")))
        val hive = calcite("hive2")
        val sql = RelToSqlConverter(hive).visitRoot(b.build()).asStatement().toSqlString(hive).sql
        // The expected text puts `"x" IS NULL DESC` first, which places nulls ahead, and then `"x"
        // DESC`. For y, `"y" IS NULL` ascending places nulls last, then `"y"`. Everything up to
        // ORDER BY is cut off and newlines become spaces.
        assertEquals("\"x\" IS NULL DESC, \"x\" DESC, \"y\" IS NULL, \"y\"", sql.substringAfter("ORDER BY ").replace("\n", " "))
    }
}
