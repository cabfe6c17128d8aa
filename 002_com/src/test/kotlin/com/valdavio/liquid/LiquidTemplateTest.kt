/*
 * Exercises LiquidTemplate, which parses a Liquid template when it is constructed and renders it
 * against a context built from a Kotlin map. It also exposes, in source order, the variable
 * lookups the template makes. The cases cover loops, conditions, the date filter with
 * strftime-style formats, caller-supplied extra tags, and the parse error raised for malformed
 * input.
 */
package com.valdavio.liquid

import com.valdavio.liquid.LiquidTemplate.LookupChain
import com.valdavio.liquid.LiquidTemplate.Reference.DynamicReference
import com.valdavio.liquid.LiquidTemplate.Reference.StaticReference
import liqp.TemplateContext
import liqp.nodes.LNode
import liqp.tags.Tag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LiquidTemplateTest {
    @Test
    fun `renders loops, conditions and the strftime date filter, and lists references`() {
        val template = LiquidTemplate(
            "{% for x in items %}{% if x > 1 %}{{ x }},{% endif %}{% endfor %}" +
                "{{ day | date: '%b %e, %Y' }} {{ a.b[0] }}{{ a[k] }}"
        )
        // contextFromMap turns nested maps and lists into values that for, if, dot and bracket
        // lookups can walk.
        val context = LiquidTemplate.contextFromMap(
            mapOf("items" to listOf(1, 2, 3), "day" to "2024-11-25", "a" to mapOf("b" to listOf("z")), "k" to "b")
        )
        // Trace: the loop skips 1 and prints "2," and "3,", the day is formatted as abbreviated
        // month, day and year, and a.b[0] and a[k] (k is "b") both reach the list's "z".
        assertEquals("2,3,Nov 25, 2024 zz", template.render(context))
        // There is one LookupChain per lookup, in source order. x appears twice, once for the
        // condition and once for the output. a.b[0] keeps its key and its index, the index as a
        // Long. a[k] records k as a dynamic reference and then k as a lookup of its own.
        assertEquals(
            listOf(
                LookupChain("items", emptyList()),
                LookupChain("x", emptyList()),
                LookupChain("x", emptyList()),
                LookupChain("day", emptyList()),
                LookupChain("a", listOf(StaticReference("b"), StaticReference(0L))),
                LookupChain("a", listOf(DynamicReference("k"))),
                LookupChain("k", emptyList()),
            ),
            template.references
        )
        // An if with no condition fails when the template is constructed, not when it is rendered.
        assertThrows<LiquidParseException> { LiquidTemplate("{% if %}") }
    }

    @Test
    fun `a simple extra tag followed by a block tag keeps the text between them`() {
        // greet ignores its argument and renders fixed text, while shout renders its last node,
        // the block body, in upper case.
        val greet = object : Tag("greet") {
            override fun render(context: TemplateContext, vararg nodes: LNode): Any = "Hello"
        }
        val shout = object : Tag("shout") {
            override fun render(context: TemplateContext, vararg nodes: LNode): Any =
                nodes.last().render(context).toString().uppercase()
        }
        val template = LiquidTemplate("A {% greet who %} B {% shout %}c{% endshout %} D", additionalTags = listOf(greet, shout))
        // The " B " between the simple tag and the block tag must survive in the output.
        assertEquals("A Hello B C D", template.render(LiquidTemplate.contextFromMap(emptyMap())))
    }

    @Test
    fun `the date filter pads month, 12-hour and seconds and numbers Sunday 7`() {
        val template = LiquidTemplate("{{ t | date: '%m %I:%M:%S %u' }}")
        assertEquals("03 09:05:07 7", template.render(LiquidTemplate.contextFromMap(mapOf("t" to "2024-03-03 09:05:07"))))
    }
}
