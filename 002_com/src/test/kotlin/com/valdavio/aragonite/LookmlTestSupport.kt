package com.valdavio.aragonite

import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.yaml_bridge.ModelFromYaml
import com.valdavio.dialects.HTDialect
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import com.valdavio.algebra.PostgresTestDialect
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

// Test helpers: LookML YAML parsed the way the library's caller hands it in, and a PostgreSQL
// HTDialect for the calls the model makes while building and validating explores.
object LookmlTestSupport {

    /** Each map carries the file and the 1-based line it starts on as __FILE and __LINE_NUM. */
    fun parsedYaml(resource: String): List<Any> {
        val text = javaClass.getResource(resource)!!.readText()
        fun convert(node: Node): Any? = when (node) {
            is MappingNode -> node.value.associateTo(linkedMapOf<String, Any?>()) {
                (it.keyNode as ScalarNode).value to convert(it.valueNode)
            }.apply { put("__FILE", resource.substringAfterLast('/')); put("__LINE_NUM", node.startMark.line + 1) }
            is SequenceNode -> node.value.map(::convert)
            // Plain scalars resolve as YAML does (numbers, booleans); quoted ones stay strings.
            is ScalarNode -> if (node.scalarStyle == DumperOptions.ScalarStyle.PLAIN) Yaml().load<Any?>(node.value) else node.value
            else -> null
        }
        @Suppress("UNCHECKED_CAST")
        return convert(Yaml().compose(text.reader())) as List<Any>
    }

    fun model(resource: String) =
        ModelFromYaml(parsedYaml(resource), postgres, defaultLocale = "en", localized = true)

    fun internalParams(vararg attributes: Pair<String, String>) = object : QueryInternalParameters by Aragonite.defaultInternalParameters {
        override val userAttributeMap = attributes.associate { (name, value) ->
            name to QueryInternalParameters.UserAttributeInfo(
                value, QueryInternalParameters.UserAttributeType.STRING, false, false, false, true
            )
        }
    }

    // PostgresTestDialect (the SQL generation tests') plus the calls the model makes while it
    // builds, validates and renders explores.
    val postgres: HTDialect = Proxy.newProxyInstance(HTDialect::class.java.classLoader, arrayOf(HTDialect::class.java)) { proxy, m, a ->
        val args = a ?: emptyArray()
        when (m.name) {
            "getLabel" -> "PostgreSQL"
            "quoteTableName" -> "\"${args[0]}\""
            "sqlCoalesce0" -> "COALESCE(${args[0]}, 0)"
            "sqlDateIsNotUnset" -> "(${args[0]} IS NOT NULL)"
            "prepareCaseThenPart" -> "'${args[0]}'"
            "validJoinTypes" -> listOf("left_outer", "full_outer", "inner", "cross")
            "safeColumnName" -> (args[0] as String).replace('.', '_')
            "sqlFromNothing" -> ""
            "equals" -> proxy === args[0]
            else -> if (m.returnType == java.lang.Boolean::class.java || m.returnType == java.lang.Boolean.TYPE) {
                m.name in setOf("supportsSymmetricAggregates", "supportsCaseSensitive", "supportsJoins", "supportsBooleans",
                    "supportsCreateTableAsSelect", "supportsPersistentDerivedTables")
            } else try {
                m.invoke(PostgresTestDialect.dialect, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    } as HTDialect
}
