package com.valdavio.aragonite.model

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.valdavio.aragonite.LookmlTestSupport.internalParams
import com.valdavio.aragonite.LookmlTestSupport.model
import com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber
import com.valdavio.aragonite.metadata.ExploreMetadataSerializer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExploreModelTest {
    private val shop = model("/aragonite/shop.model.yaml")
    private val orders = shop.explore("orders") as LookmlExplore

    @Test
    fun `an explore holds its views' and joins' fields, found by name or alias, behind their grants`() {
        val names = orders.allFields().map { it.name }.toSet()
        assertTrue(names.containsAll(listOf("orders.status", "orders.created_date", "orders.created_month",
            "orders.total_amount", "customers.name")), names.toString())
        assertEquals("orders.status", orders.getField("orders.state")?.name)
        assertNull(orders.getField("orders.nope"))

        assertFalse(orders.fieldIsAccessible("orders.amount", internalParams("department" to "sales").userAttributeMap))
        assertTrue(orders.fieldIsAccessible("orders.amount", internalParams("department" to "finance").userAttributeMap))
        assertTrue(orders.fieldIsAccessible("orders.status", internalParams().userAttributeMap))
    }

    @Test
    fun `validation reports a bad field reference and a bad join with file, line and message`() {
        val broken = model("/aragonite/broken.model.yaml")
        val errors = broken.validate(internalParams())
        val messages = errors.map { "${it.fileAndLineNum} ${it.finalMessage}" }
        assertTrue(errors.any {
            it.fileAndLineNum == FileAndLineNumber("broken.model.yaml", 19) && "join[customers]" in it.finalMessage
        }, messages.toString())
        assertTrue(errors.any { "shippers" in it.finalMessage && it.fileAndLineNum?.file == "broken.model.yaml" },
            messages.toString())
        assertTrue(errors.any { "nope" in it.finalMessage && it.fileAndLineNum?.lineNum == 8 }, messages.toString())
    }

    @Test
    fun `a localized label shows in the user's locale and falls back to the default locale`() {
        val name = orders.lookupField("customers.name") as LookmlField
        val city = orders.lookupField("customers.city") as LookmlField
        val collector = LookmlErrorCollectorImpl()
        assertEquals("Kundenname", name.labelShort.renderString("de", collector, name.fileAndLineNum))
        assertEquals("Customer name", name.labelShort.renderString("en", collector, name.fileAndLineNum))
        assertEquals("City", city.labelShort.renderString("de", collector, city.fileAndLineNum))
        assertTrue(collector.errors().isEmpty(), collector.issues().toString())
    }

    @Test
    fun `explore metadata lists fields with labels, groups and types as JSON`() {
        val metadata = ExploreMetadataSerializer(orders, internalParams().userAttributeMap).serialize()
        val json = jacksonObjectMapper().readTree(jacksonObjectMapper().writeValueAsString(metadata))
        val dimensions = json["fields"]["dimensions"].associateBy { it["name"].asText() }
        assertEquals("Status", dimensions.getValue("orders.status")["label_short"]?.asText()
            ?: dimensions.getValue("orders.status")["labelShort"].asText())
        assertEquals("created", dimensions.getValue("orders.created_month")["dimensionGroup"]?.asText()
            ?: dimensions.getValue("orders.created_month")["dimension_group"].asText())
        assertNotNull(json["fields"]["measures"].find { it["name"].asText() == "orders.total_amount" })
        assertEquals("Orders", json["label"].asText())
    }
}
