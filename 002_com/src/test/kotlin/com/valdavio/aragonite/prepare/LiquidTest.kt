/*
 * Prepares queries on the Liquid-templated explores of the prepare fixture and runs them on
 * PostgreSQL. The first test checks that templated filters, a parameter and a user attribute reach
 * a field's SQL. The second checks that the same templating inside a derived table reaches the
 * WITH clause of the main, totals, row totals and grand totals queries, each rendered for its own
 * grouping.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.LookmlTestSupport.internalParams
import com.valdavio.aragonite.LookmlTestSupport.model
import com.valdavio.aragonite.prepare.PrepareQueryTest.Companion.lexp
import com.valdavio.aragonite.prepare.PrepareQueryTest.Companion.rows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LiquidTest {
    @Test
    fun `a templated filter, a parameter and a quoted user attribute render into a field's SQL`() {
        PrepareQueryTest.tables()
        val prepared = model("/aragonite/prepare.model.yaml").explore("liquid").prepareQuery(Aragonite.QueryParamsFromRaw(mapOf(
            "fields" to listOf("liquid.id", "liquid.picked"), "sorts" to listOf("liquid.id"),
            "filters" to mapOf("liquid.status_filter" to "paid", "liquid.min_amount" to "5"),
        )), internalParams("customer" to "1"), lexp)
        assertTrue(prepared.issues(true).errors().isEmpty(), prepared.issues(true).issues().map { it.finalMessage }.toString())
        // In the fixture, only order 2 is customer 1's, paid, and has an amount of at least 5. The
        // SQL is passed as the failure message.
        assertEquals(listOf("1" to "No", "2" to "Yes", "3" to "No", "4" to "No", "5" to "No"),
            rows(prepared.mainSql()).map { it[0] to it[1] }, prepared.mainSql())
    }

    @Test
    fun `Liquid in a derived table renders into the WITH clause, once per totals context`() {
        PrepareQueryTest.tables()
        // total and a right row_total ask for totals and row totals besides the main query, giving
        // the four SQL texts checked below.
        val prepared = model("/aragonite/prepare.model.yaml").explore("liquid_dt").prepareQuery(Aragonite.QueryParamsFromRaw(mapOf(
            "fields" to listOf("liquid_dt.status", "liquid_dt.total_amount"), "total" to true, "row_total" to "right",
            "filters" to mapOf("liquid_dt.status_filter" to "-paid", "liquid_dt.min_amount" to "5"),
        )), internalParams("customer" to "1"), lexp)
        assertTrue(prepared.issues(true).errors().isEmpty(), prepared.issues(true).issues().map { it.finalMessage }.toString())
        // Each clause drops a row: paid (20), amount below 5 (the NULL status, 1), another customer (new, 7).
        assertEquals(listOf(listOf("new", "10.00")), rows(prepared.mainSql()), prepared.mainSql())
        // The totals query applies the same derived-table filters, so its sum equals the single
        // remaining row.
        assertEquals(listOf(listOf("10.00")), rows(prepared.totalsSql()!!), prepared.totalsSql())
        // status is grouped: selected in the main and row-totals queries, not in the totals and grand-totals ones
        assertEquals(listOf("status", "'all'", "status", "'all'"),
            listOf(prepared.mainSql(), prepared.totalsSql(), prepared.rowTotalsSql(), prepared.grandTotalsSql()).map {
                // Each of the four queries must start with the liquid_dt CTE. The non-greedy group
                // captures what the derived table selects as status, and !! fails the test if a
                // query is null or lacks that prefix.
                Regex("""^WITH liquid_dt AS \(SELECT (.*?) AS status""").find(it!!)!!.groupValues[1]
            })
    }
}
