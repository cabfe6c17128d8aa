package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.model.LookmlExplore
import com.valdavio.dialects.HTDialect
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import java.lang.reflect.Proxy

class ModelFromYamlTest {
    // The parsed form the library's caller hands in: every map carries __FILE and __LINE_NUM.
    private fun plain(node: Node, file: String): Any? = when (node) {
        is MappingNode -> linkedMapOf<Any?, Any?>("__FILE" to file, "__LINE_NUM" to node.startMark.line + 1).also { m ->
            node.value.forEach { m[(it.keyNode as ScalarNode).value] = plain(it.valueNode, file) }
        }
        is SequenceNode -> node.value.map { plain(it, file) }
        else -> (node as ScalarNode).let {
            when (it.tag) {
                Tag.BOOL -> it.value == "true"
                Tag.INT -> it.value.toLong()
                Tag.NULL -> null
                else -> it.value
            }
        }
    }

    private fun load(name: String): List<Any> {
        val text = javaClass.getResource("/aragonite/$name")!!.readText()
        return plain(Yaml().compose(text.reader())!!, name) as List<Any>
    }

    // PostgreSQL's answers to the dialect questions that building a model asks.
    private val postgres = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HTDialect::class.java)) { _, m, args ->
        when (m.name) {
            "label", "dialectName" -> "PostgreSQL"
            "supportsJoins", "supportsPersistentDerivedTables", "supportsSymmetricAggregates",
            "supportsCaseSensitive", "supportsApproximateCountDistinct" -> true
            "validJoinTypes" -> listOf("left_outer", "full_outer", "inner", "cross")
            "quoteTableName", "quoteColumnName" -> "\"${args[0]}\""
            else -> throw UnsupportedOperationException("dialect member ${m.name} not used by this job")
        }
    } as HTDialect

    @Test
    fun `builds views, explores and model objects from parsed YAML`() {
        val model = ModelFromYaml(load("model.yaml"), postgres, name = "shop")
        assertEquals("test", model.connectionName)
        assertEquals(86400, model.datagroup("nightly")!!.maxCacheAge)
        assertNotNull(model.accessGrant("can_see_amounts"))
        assertEquals("\"€\"#,##0.00", model.valueFormatMap.getValue("eur").formatString)

        val orders = model.explore("orders") as LookmlExplore
        assertNotNull(orders.getField("orders.created_month"))
        assertNotNull(orders.getField("users.name"))
        assertTrue(model.hasView("users"))
        val users = model.getView("users")!!
        assertTrue(users.isDerivedTable)
    }

    @Test
    fun `a bad base view gives the shell explore and its file and line`() {
        val model = ModelFromYaml(load("model.yaml"), postgres, name = "shop")
        val broken = model.explore("broken")
        assertFalse(broken is LookmlExplore)
        val errors = broken.validate(Aragonite.defaultInternalParameters).errors()
        val unknown = errors.firstOrNull { it.finalMessage == "Unknown view \"broken\"." }
        assertNotNull(unknown, errors.map { it.finalMessage }.toString())
        assertEquals("model.yaml", unknown!!.fileAndLineNum!!.file)
        assertEquals(43, unknown.fileAndLineNum!!.lineNum)
    }
}
