package com.valdavio.algebra

import com.fasterxml.jackson.core.JsonProcessingException
import com.valdavio.lookml_common.LookmlObjectTypes.ConditionDef
import com.valdavio.lookml_common.LookmlObjectTypes.Direction
import com.valdavio.lookml_common.LookmlObjectTypes.SortField
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class RequestJsonTest {
    @Test
    fun `a request is read from and written to snake case JSON, bad JSON is refused`() {
        val request = Request.fromJson(
            """{"table_name": "orders", "base_view": "orders", "limit": 5, "grouped_fields": ["orders.id"],
            "results_sort_fields": [{"field": "orders.id", "direction": "DESC"}],
            "condition_defs": {"orders.id": {"sql": "${'$'}{orders.id} > 1", "ht_condition_hash_defs": null}}}"""
        )
        assertEquals(Request("orders", "orders", limit = 5, groupedFields = listOf("orders.id"),
            resultsSortFields = listOf(SortField("orders.id", Direction.DESC)),
            conditionDefs = mapOf("orders.id" to ConditionDef("\${orders.id} > 1", null))), request)
        assertTrue(Request.objectMapper().writeValueAsString(request).contains("\"results_sort_fields\":[{\"field\":\"orders.id\""))
        assertThrows<JsonProcessingException> { Request.fromJson("""{"table_name": "orders", "base_view": "orders", "no_such_key": 1}""") }
        assertThrows<JsonProcessingException> { Request.fromJson("{not json") }
    }
}
