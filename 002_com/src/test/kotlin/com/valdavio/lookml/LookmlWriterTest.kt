/*
 * Builds the same LookML through LookmlWriter's nested builder calls, in both pretty and compact
 * mode, and compares the text. It also checks that a string value it writes parses back unchanged
 * through the shared parser.
 */
package com.valdavio.lookml

import com.fasterxml.jackson.databind.ObjectMapper
import com.valdavio.lookml.writer.LookmlWriter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LookmlWriterTest {
    /**
     * Each obj lambda fills one named block; derived_table is opened and closed with nothing
     * between, which prints as {}.
     */
    private fun write(pretty: Boolean) = LookmlWriter(pretty).apply {
        obj("view", "orders") {
            code("sql_table_name", "public.orders")
            obj("dimension", "id") { bool("primary_key", true); identifier("type", "number") }
            list("drill_fields") { identifier("id"); string("orders.total") }
            objOpen("derived_table").close()
        }
        number("n", 2)
    }.lookml()

    @Test
    fun `writes pretty and compact LookML`() {
        // Pretty mode indents two spaces per level, puts each list item on its own line, writes
        // true as yes, and ends code with ";;" directly.
        assertEquals(
            "view: orders {\n  sql_table_name: public.orders;;\n  dimension: id {\n    primary_key: yes\n    type: number\n  }\n" +
                "  drill_fields: [\n    id,\n    \"orders.total\"\n  ]\n  derived_table {}\n}\nn: 2",
            write(true)
        )
        // Compact mode drops the newlines and the space after colons, but keeps one space between
        // sibling entries and after list commas.
        assertEquals(
            "view:orders{sql_table_name:public.orders;; dimension:id{primary_key:yes type:number} drill_fields:[id, \"orders.total\"] derived_table{}} n:2",
            write(false)
        )
    }

    @Test
    fun `a string holding quotes and backslashes reads back as the same string`() {
        // The Kotlin value holds quotes, a lone backslash, and a trailing backslash that sits
        // right before the closing quote once written.
        val value = "say \"hi\" \\ back\\"
        val text = LookmlWriter(false).apply { string("label", value) }.lookml()
        // Null file name, type and constants, so the text is parsed on its own.
        val dict = ObjectMapper().readTree(LookmlParserTest.parser.parseHtDict(text, null, null, null, null))["dict"]
        assertEquals(value, dict["label"].textValue())
    }
}
