/*
 * Checks the model side of the library on the shop fixture: field lookup by name and alias, access
 * grants driven by user attributes, validation errors with their YAML file and line, explore
 * metadata as JSON with localized labels, dynamic fields parsed from query parameters, and comma
 * formatting of number fields. The shop model and its orders explore are built in field
 * initializers, so under JUnit's default per-method lifecycle every test gets a fresh model.
 * Models come from LookmlTestSupport, so the line numbers in errors are the 1-based lines that
 * parsedYaml records.
 */
package com.valdavio.aragonite.model

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.LookmlTestSupport
import com.valdavio.aragonite.LookmlTestSupport.internalParams
import com.valdavio.aragonite.prepare.PrepareQueryTest.Companion.lexp
import com.valdavio.aragonite.prepare.SmartQueryParams
import com.valdavio.aragonite.LookmlTestSupport.model
import com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber
import com.valdavio.aragonite.metadata.ExploreMetadataSerializer
import com.valdavio.aragonite.yaml_bridge.ModelFromYaml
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
        // orders.state is an alias, so lookup returns the field under its own name, orders.status.
        // An unknown name returns null.
        assertEquals("orders.status", orders.getField("orders.state")?.name)
        assertNull(orders.getField("orders.nope"))

        // amount's grant is met by the finance department but not by sales, while a field with no
        // grant is open even with no attributes at all.
        assertFalse(orders.fieldIsAccessible("orders.amount", internalParams("department" to "sales").userAttributeMap))
        assertTrue(orders.fieldIsAccessible("orders.amount", internalParams("department" to "finance").userAttributeMap))
        assertTrue(orders.fieldIsAccessible("orders.status", internalParams().userAttributeMap))
    }

    @Test
    fun `validation reports a bad field reference and a bad join with file, line and message`() {
        val broken = model("/aragonite/broken.model.yaml")
        // validate takes only internal parameters and returns every issue it finds, each with the
        // file and line taken from the YAML markers.
        val errors = broken.validate(internalParams())
        // messages serves only as failure text, listing every issue when an assertion fails.
        val messages = errors.map { "${it.fileAndLineNum} ${it.finalMessage}" }
        assertTrue(errors.any {
            it.fileAndLineNum == FileAndLineNumber("broken.model.yaml", 19) && "join[customers]" in it.finalMessage
        }, messages.toString())
        assertTrue(errors.any { "shippers" in it.finalMessage && it.fileAndLineNum?.file == "broken.model.yaml" },
            messages.toString())
        // The expected lineNum is the 1-based YAML line that parsedYaml recorded for the
        // definition referring to nope.
        assertTrue(errors.any { "nope" in it.finalMessage && it.fileAndLineNum?.lineNum == 8 }, messages.toString())
    }

    @Test
    fun `a second validation lists the same issues as the first`() {
        val broken = model("/aragonite/broken.model.yaml")
        // Comparing whole lists also checks order and count, so a second run must neither repeat,
        // drop nor reorder issues.
        val first = broken.validate(internalParams()).map { "${it.fileAndLineNum} ${it.finalMessage}" }
        assertEquals(first, broken.validate(internalParams()).map { "${it.fileAndLineNum} ${it.finalMessage}" })
    }

    @Test
    fun `explore metadata lists fields with labels, groups and types as JSON`() {
        val metadata = ExploreMetadataSerializer(orders, internalParams().userAttributeMap).serialize()
        // Serializing with Jackson and reading the result back checks the JSON shape a client
        // sees, not just the Kotlin objects.
        val json = jacksonObjectMapper().readTree(jacksonObjectMapper().writeValueAsString(metadata))
        val dimensions = json["fields"]["dimensions"].associateBy { it["name"].asText() }
        assertEquals("Status", dimensions.getValue("orders.status")["labelShort"].asText())
        assertEquals("string", dimensions.getValue("orders.status")["type"].asText())
        // created_month belongs to the dimension group orders.created.
        assertEquals("orders.created", dimensions.getValue("orders.created_month")["dimensionGroup"].asText())
        // A locale user attribute of "de" switches the labels: customers.name has a German label,
        // while customers.city, which has none, keeps "City".
        val german = ExploreMetadataSerializer(orders, internalParams("locale" to "de").userAttributeMap).serialize().fields.getValue("dimensions")
        assertEquals(listOf("Kundenname", "City"), listOf("customers.name", "customers.city").map { n -> german.single { it.name == n }.labelShort })
        assertNotNull(json["fields"]["measures"].find { it["name"].asText() == "orders.total_amount" })
        assertEquals("Orders", json["label"].asText())
    }

    @Test
    fun `custom dimensions and measures join the explore's fields at query time`() {
        // ${'$'} puts a literal dollar sign in the raw string, so the expression reaches the
        // parser as ${orders.amount} * 2.
        val dynamicFields = """[
            {"dimension": "amount_doubled", "expression": "${'$'}{orders.amount} * 2"},
            {"measure": "distinct_statuses", "based_on": "orders.status", "type": "count_distinct"},
            {"measure": "big_total", "based_on": "orders.total_amount", "filters": {"orders.status": "big"}}
        ]"""
        // SmartQueryParams writes its issues into this collector, which is checked right after
        // construction.
        val collector = LookmlErrorCollectorImpl()
        val params = SmartQueryParams(
            orders,
            Aragonite.QueryParamsFromRaw(mapOf(
                "fields" to listOf("orders.status", "amount_doubled", "distinct_statuses", "big_total"),
                "dynamic_fields" to dynamicFields,
            )),
            internalParams("department" to "finance"), collector, lexp,
        )
        assertTrue(collector.errors().isEmpty(), collector.issues().toString())
        // The kind follows the JSON. An expression makes a dimension. based_on a dimension with a
        // type makes a measure on that dimension. based_on a measure with filters makes a measure
        // on that measure that carries the filters.
        assertTrue(params.getDynamicField("amount_doubled") is DynamicDimension)
        val statuses = params.getDynamicField("distinct_statuses") as DynamicMeasureBasedOnDimension
        assertEquals(com.valdavio.lookml_common.LookmlFieldType.COUNT_DISTINCT, statuses.type)
        val bigTotal = params.getDynamicField("big_total") as DynamicMeasureBasedOnMeasure
        assertEquals(mapOf("orders.status" to "big"), bigTotal.filters)
        // Dynamic field names stand in the field list without a view prefix.
        assertTrue(params.fields.containsAll(listOf("amount_doubled", "distinct_statuses", "big_total")))
    }

    @Test
    fun `a field behind a grant the model doesn't define is not accessible`() {
        // Parses the YAML directly so the orders view's amount dimension can be edited before the
        // model is built, because the model is built from these maps.
        val defs = LookmlTestSupport.parsedYaml("/aragonite/shop.model.yaml")
        @Suppress("UNCHECKED_CAST")
        val fields = (defs.first { (it as Map<*, *>)["view"] == "orders" } as Map<*, *>)["fields"] as List<MutableMap<String, Any?>>
        // single fails unless amount is defined exactly once.
        fields.single { it["dimension"] == "amount" }["required_access_grants"] = listOf("no_such_grant")
        // Uses the same arguments as LookmlTestSupport.model, but builds from the edited maps.
        val explore = ModelFromYaml(defs, LookmlTestSupport.postgres, defaultLocale = "en", localized = true,
            derivedTableMaker = LookmlTestSupport.derivedTables).explore("orders") as LookmlExplore
        // Even the finance department, which passes the real grant, is refused once the only grant
        // named is undefined.
        assertFalse(explore.fieldIsAccessible("orders.amount", internalParams("department" to "finance").userAttributeMap))
    }

    @Test
    fun `number fields named like an id, year or zip get no commas in their qualified form`() {
        // Copying the field under another name shows that formatUsingCommas follows the name:
        // amount keeps commas, while zip and year drop them.
        val amount = orders.getField("orders.amount") as LookmlField
        assertTrue(amount.formatUsingCommas)
        assertFalse(amount.copy(name = "orders.zip", localName = "zip").formatUsingCommas)
        assertFalse(amount.copy(name = "orders.year", localName = "year").formatUsingCommas)
    }
}
