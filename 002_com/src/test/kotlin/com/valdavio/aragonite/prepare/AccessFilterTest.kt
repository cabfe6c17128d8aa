/*
 * Runs access-controlled queries from the prepare fixture on PostgreSQL and checks the rows
 * returned for a given customer attribute. run recreates the tables, prepares the query with that
 * customer user attribute, fails on any issue reported as an error, and executes the main SQL.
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

class AccessFilterTest {
    private val shop = model("/aragonite/prepare.model.yaml")

    private fun run(explore: String, raw: Map<String, Any?>, customer: String): List<List<String?>> {
        PrepareQueryTest.tables()
        val prepared = shop.explore(explore).prepareQuery(Aragonite.QueryParamsFromRaw(raw), internalParams("customer" to customer), lexp)
        assertTrue(prepared.issues(true).errors().isEmpty(), prepared.issues(true).issues().map { it.finalMessage }.toString())
        return rows(prepared.mainSql())
    }

    @Test
    fun `access filters, always_filter and user attributes in filter values apply`() {
        val raw = mapOf("fields" to listOf("secured.id"), "sorts" to listOf("secured.id"))
        // Customer 2 owns orders 3 and 4, yet only 3 comes back.
        assertEquals(listOf(listOf("3")), run("secured", raw, "2"))
        // The Liquid user attribute renders to 1, and of customer 1's orders only order 2 is paid.
        assertEquals(listOf(listOf("2")), run("orders", mapOf("fields" to listOf("orders.id"),
            "filters" to mapOf("orders.customer_id" to "{{ _user_attributes['customer'] }}", "orders.status" to "paid")), "1"))
    }
}
