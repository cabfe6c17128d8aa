/*
 * Prepares single-column id queries on the orders explore with given filter expressions and checks
 * which rows PostgreSQL returns. It also checks how the SQL helper handles a bad number filter and
 * the bounds of a date range. ids pins now through overrideNowEpochSeconds, so relative date
 * filters select fixed rows from the fixture data.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.LookmlTestSupport
import com.valdavio.aragonite.LookmlTestSupport.model
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.aragonite.prepare.PrepareQueryTest.Companion.lexp
import com.valdavio.aragonite.prepare.PrepareQueryTest.Companion.rows
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FilterSqlTest {
    private val orders = model("/aragonite/prepare.model.yaml").explore("orders") as LookmlExplore
    // 2024-02-13, so "last 7 days" is 2024-02-07 up to 2024-02-14
    private val now = 1707782400L

    private fun ids(filters: Map<String, String>): List<String?> {
        PrepareQueryTest.tables()
        // Delegates everything to the default test parameters except the fixed now.
        val internal = object : QueryInternalParameters by LookmlTestSupport.internalParams() {
            override val overrideNowEpochSeconds: Long? = now
        }
        val prepared = orders.prepareQuery(Aragonite.QueryParamsFromRaw(mapOf(
            "fields" to listOf("orders.id"), "filters" to filters, "sorts" to listOf("orders.id"))), internal, lexp)
        assertTrue(prepared.issues(true).errors().isEmpty(), prepared.issues(true).issues().map { it.finalMessage }.toString())
        return rows(prepared.mainSql()).map { it[0] }
    }

    @Test
    fun `filter expressions select the right rows`() {
        // -new keeps orders 2, 3 and 5, since a negated term keeps a NULL status; -5 on the number
        // id then drops order 5.
        assertEquals(listOf("2", "3"), ids(mapOf("orders.status" to "-new", "orders.id" to "-5")))
        // Orders created 2024-02-07, 2024-02-11 and 2024-02-12 fall in range, and the January ones
        // do not.
        assertEquals(listOf("2", "4", "5"), ids(mapOf("orders.created_date" to "last 7 days")))
    }

    @Test
    fun `date boundaries and a bad value's issue`() {
        val collector = LookmlErrorCollectorImpl()
        val helper = orders.sqlGenerationHelper
        val amount = orders.lookupField("orders.amount")
        // The dialect's number filter cannot parse "lots" and returns FAIL, and the helper must
        // turn this into an issue naming the value.
        helper.generateFilter(amount, "lots", null, collector, "x")
        assertTrue(collector.issues().any { "lots" in it.finalMessage }, collector.issues().toString())

        val created = orders.lookupField("orders.created_date")
        val (min, max) = ExploreSqlGenerationHelper.getMinAndMaxDateSqls("last 7 days", created, orders, null, LookmlErrorCollectorImpl())!!
        // No now override is given here, so the expectations use the current date, as the test
        // dialect's date filter does without an epoch.
        val today = java.time.LocalDate.now()
        // Each SQL selects a single timestamp: the lower bound is six days back, and the upper
        // bound is tomorrow's midnight, exclusive.
        assertEquals("${today.minusDays(6)} 00:00:00", rows(min!!).single()[0])
        assertEquals("${today.plusDays(1)} 00:00:00", rows(max!!).single()[0])
    }
}
