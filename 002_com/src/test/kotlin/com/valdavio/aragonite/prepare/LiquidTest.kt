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
        assertEquals(listOf("1" to "No", "2" to "Yes", "3" to "No", "4" to "No", "5" to "No"),
            rows(prepared.mainSql()).map { it[0] to it[1] }, prepared.mainSql())
    }
}
