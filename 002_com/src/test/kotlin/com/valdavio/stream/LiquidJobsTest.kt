/*
 * Covers field rendering from a LookML model loaded from test resources. One test turns a Liquid
 * HTML template into a formatter through RubyAPI and streams a cell with it through the HTML
 * streamer. The other test has AragoniteFieldRuntimeAdapter render HTML, drill links, strings,
 * JSON values and sort values for real model fields.
 */
package com.valdavio.stream

import com.valdavio.aragonite.LookmlTestSupport
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.adapter.AragoniteFieldRuntimeAdapter
import com.valdavio.stream.adapter.RubyAPI
import com.valdavio.stream.format.LookmlFormatMetadata
import com.valdavio.stream.format.liquid.LiquidMetadata
import com.valdavio.stream.presentation.BooleanApproxStrategy
import com.valdavio.stream.presentation.FieldAlignment
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.FieldMetadata
import com.valdavio.stream.presentation.PresentationResultSet
import com.valdavio.stream.resultset.ColumnType
import com.valdavio.stream.resultset.inmemory.InMemoryResultSet
import com.valdavio.stream.streamer.HtmlResultSetStreamer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class LiquidJobsTest {
    private val model = LookmlTestSupport.model("/stream/orders.model.yaml")
    private val explore = model.explore("orders", false)

    @Test
    fun `a Liquid html formatter renders cells that the HTML streamer sanitizes`() {
        // The template outputs both the raw value and the rendered value, and carries an onclick
        // handler that the streamer must strip.
        val liquid = LiquidMetadata("<i onclick='x()'>{{ value }}</i>/{{ rendered_value }}", "orders", model, "orders", "orders.status")
        val formatter = RubyAPI.fromType(LookmlFormatMetadata(LookmlFieldType.STRING), null, liquid)
        val field = FieldMetadata("status", "orders.status", FieldCategory.DIMENSION, LookmlFieldType.STRING, FieldAlignment.LEFT,
            "Orders Status", "Status", BooleanApproxStrategy(false), true, formatter)
        // The ampersand in the cell checks that both template outputs are escaped.
        val rows = InMemoryResultSet.fromRawData(listOf(listOf("open & shut")), listOf("status"), listOf(ColumnType.STRING))
        val out = ByteArrayOutputStream()
        HtmlResultSetStreamer(out, "", 0, true).use { it.streamPresentationResult(PresentationResultSet(rows, listOf(field)), false) }
        val html = out.toString(Charsets.UTF_8)
        // Both outputs come out as &amp;, the i tag survives, and the handler attribute is gone.
        assertTrue(html.contains("<i>open &amp; shut</i>/open &amp; shut") && !html.contains("onclick"), html)
    }

    @Test
    fun `a model field renders its html, drill link, string, JSON and sort values`() {
        // One map is shared by every adapter built by adapter(), so both adapters here use the
        // same instance.
        val bag = mutableMapOf<String, AragoniteFieldRuntimeAdapter?>()
        fun adapter(name: String) = AragoniteFieldRuntimeAdapter(explore.getField(name)!!, explore, null, null, bag)
        val status = adapter("orders.status")
        // The row map supplies other fields' values, so the template can show orders.id, 7, beside
        // the status.
        assertEquals("<b>done</b> #7/7", status.renderHtml("done", mapOf("orders.status" to "done", "orders.id" to 7), 1))
        val amount = adapter("orders.total_amount")
        // 1234.5 is grouped with a comma and given two decimals: "1,234.50".
        assertEquals("1,234.50", amount.renderString(1234.5, true))
        val drill = amount.renderHtml(1234.5, mapOf("orders.total_amount" to 1234.5), 1, isTotal = false)
        // The measure's HTML wraps the formatted value in an anchor whose href lists the drill
        // fields.
        assertTrue(drill.startsWith("<a href='") && drill.contains("/orders?fields=orders.id,orders.status") && drill.endsWith(">1,234.50</a>"), drill)
        // The JSON value is parsed from the string into a number.
        assertEquals(1234.5, (amount.valueForJson("1234.5") as Number).toDouble())
        assertEquals("done", status.sortValueForJson("done", emptyMap(), null))
    }
}
