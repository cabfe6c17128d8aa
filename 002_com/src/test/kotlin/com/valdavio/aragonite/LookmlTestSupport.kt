/*
 * Turns LookML YAML resources into the nested maps and lists that ModelFromYaml takes, and builds
 * models from them with a PostgreSQL dialect, a minimal derived-table maker and user-attribute
 * parameters. parsedYaml walks the SnakeYAML node tree so that every map can be tagged with its
 * source file and line, which validation errors and derived tables later report. The dialect is a
 * dynamic proxy: a few methods answer with fixed SQL fragments or the small filter parsers below,
 * other Boolean methods answer from a fixed list, and everything else is passed on to
 * PostgresTestDialect.dialect.
 */
package com.valdavio.aragonite

import com.valdavio.aragonite.interfaces.DerivedTable
import com.valdavio.aragonite.interfaces.Explore
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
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
        // The resource path is resolved on the classpath, and a missing resource fails here
        // through !!.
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
        // A root that is not a YAML sequence fails this cast.
        @Suppress("UNCHECKED_CAST")
        return convert(Yaml().compose(text.reader())) as List<Any>
    }

    /**
     * Builds an English-default, localized model with the proxy dialect and the stub derived
     * tables. Each call parses the resource again, so models built this way share no state.
     */
    fun model(resource: String) =
        ModelFromYaml(parsedYaml(resource), postgres, defaultLocale = "en", localized = true, derivedTableMaker = derivedTables)

    // The caller's derived tables, as far as the tests use them: a view's `derived_table: sql:` becomes
    // a CTE named after the view, with no dependencies, persistence or bound filters.
    val derivedTables = object : DerivedTable.DerivedTableMaker {
        // Only view and derivedTableRawDef are used. The raw map must carry the __FILE and
        // __LINE_NUM markers that parsedYaml adds, or the casts below fail.
        override fun makeDerivedTableFromRawDefinition(
            view: String, derivedTableRawDef: Map<String, Any>, explore: Explore, errorCollector: LookmlErrorCollector,
            liquidHandler: LiquidHandler, queryParams: QueryParams, internalParameters: QueryInternalParameters,
            alreadyMade: Map<String, DerivedTable>,
        ): DerivedTable = object : DerivedTable {
            override val name = view
            override val fileAndLineNum = LookmlErrorCollector.FileAndLineNumber(
                derivedTableRawDef["__FILE"] as String, derivedTableRawDef["__LINE_NUM"] as Int)
            // There is no separate original or required copy: this and markRequired both return
            // the same object.
            override val originalObject: DerivedTable get() = this
            override fun aggregateReferenceError() = null
            override fun sqlTableName() = view
            override fun rawSql() = derivedTableRawDef["sql"] as String
            // For view "liquid_dt" with sql "SELECT ...", this gives "liquid_dt AS (SELECT ...)",
            // the CTE form that LiquidTest expects at the start of the query.
            override fun sqlForWithClause() = "$view AS (${rawSql()})"
            override fun markAsBuildDependency() {}
            override fun shouldMarkChildrenAsBuildDependencies() = false
            override fun dependsOnDerivedTables() = emptyList<DerivedTable>()
            override fun markRequired() = this
            override fun isPersistent() = false
            override fun isTrigger() = false
            override fun isNative() = false
            override fun declaredTimezone() = null
            override fun toWriterRequest() = null
            override fun usedUserAttributes() = emptyList<String>()
            // Read from the maker's collector each time it is asked, not captured when the table
            // is made.
            override fun definitionErrors() = errorCollector.toUpstreamErrors()
            override fun expectExistence() = false
            override fun boundFilters() = null
            override fun usesDistinctPercentiles() = false
            override fun queryParams() = null
        }
    }

    /**
     * Every parameter except the user attribute map comes from
     * Aragonite.defaultInternalParameters. Each pair becomes a STRING attribute; for example,
     * internalParams("department" to "sales") maps department to "sales". A repeated name keeps
     * its last value, and no pairs give an empty map.
     */
    fun internalParams(vararg attributes: Pair<String, String>) = object : QueryInternalParameters by Aragonite.defaultInternalParameters {
        override val userAttributeMap = attributes.associate { (name, value) ->
            name to QueryInternalParameters.UserAttributeInfo(
                value, QueryInternalParameters.UserAttributeType.STRING, false, false, false, true
            )
        }
    }

    // Filter expressions, as far as the tests use them: a comma list of values, "-" negating one,
    // NULL, and for numbers an inclusive range "[a,b]".
    private fun filter(value: String, expr: String, literal: (String) -> String): HTDialect.FilterParseResult {
        val terms = value.split(',').map { it.trim() }
        fun term(t: String) = when {
            // A NULL term, matched ignoring case, becomes IS NULL, or IS NOT NULL when it has a
            // leading "-".
            t.removePrefix("-").equals("NULL", true) -> "$expr IS ${if (t.startsWith("-")) "NOT " else ""}NULL"
            // A negated value keeps NULL rows as well, since <> alone would drop them.
            t.startsWith("-") -> "($expr <> ${literal(t.drop(1))} OR $expr IS NULL)"
            else -> "$expr = ${literal(t)}"
        }
        // For "paid,-new,NULL", the positive terms paid and NULL are ORed in one group and each
        // negated term is ANDed after it: "(s = 'paid' OR s IS NULL) AND (s <> 'new' OR s IS
        // NULL)". A value with only negated terms yields just their AND.
        val (neg, pos) = terms.partition { it.startsWith("-") }
        val sql = (listOfNotNull(pos.takeIf { it.isNotEmpty() }?.joinToString(" OR ", "(", ")") { term(it) }) + neg.map { term(it) })
            .joinToString(" AND ")
        // Only SQL is returned; the definitions are null.
        return HTDialect.FilterParseResult(null, sql)
    }

    /**
     * A bracketed pair such as "[1, 5]" becomes "(x >= 1 AND x <= 5)". Otherwise every comma term,
     * after an optional "-", must be a number or NULL and is used unquoted; if not, the SQL is the
     * literal "FAIL".
     */
    private fun numberFilter(value: String, expr: String): HTDialect.FilterParseResult =
        Regex("""\[\s*([-\d.]+)\s*,\s*([-\d.]+)\s*]""").matchEntire(value.trim())?.let {
            HTDialect.FilterParseResult(null, "($expr >= ${it.groupValues[1]} AND $expr <= ${it.groupValues[2]})")
        } ?: if (value.split(',').all { it.trim().removePrefix("-").let { t -> t.toDoubleOrNull() != null || t.equals("NULL", true) } })
            filter(value, expr) { it } else HTDialect.FilterParseResult(null, "FAIL")

    // "last N days" up to today (the given epoch seconds, else now), as a between definition.
    private fun dateFilter(value: String, expr: String, nowEpoch: Long?): HTDialect.FilterParseResult {
        // Only "last N day" or "last N days" is understood; any other text yields a single failure
        // definition and the SQL "FAIL".
        val days = Regex("""last (\d+) days?""").matchEntire(value.trim())?.groupValues?.get(1)?.toLong()
            ?: return HTDialect.FilterParseResult(listOf(mapOf("type" to "failure")), "FAIL")
        // The epoch is cut to whole days by dividing by 86400, so the day is the UTC date; without
        // an epoch, the JVM's local date is used.
        val today = nowEpoch?.let { java.time.LocalDate.ofEpochDay(it / 86400) } ?: java.time.LocalDate.now()
        // The range is N days ending today inclusive, with a half-open upper bound: "last 1 day"
        // runs from today 00:00:00 up to, but not including, tomorrow 00:00:00.
        val (start, end) = "${today.minusDays(days - 1)} 00:00:00" to "${today.plusDays(1)} 00:00:00"
        return HTDialect.FilterParseResult(listOf(mapOf("type" to "between", "start" to start, "end" to end)),
            "(($expr) >= TIMESTAMP '$start' AND ($expr) < TIMESTAMP '$end')")
    }

    // PostgresTestDialect (the SQL generation tests') plus the calls the model makes while it
    // builds, validates and renders explores.
    val postgres: HTDialect = Proxy.newProxyInstance(HTDialect::class.java.classLoader, arrayOf(HTDialect::class.java)) { proxy, m, a ->
        val args = a ?: emptyArray()
        // Arguments are read by position. The string filter takes its SQL expression from the
        // third argument, but the number and date filters take it from the second, and the date
        // filter's ninth argument is the now epoch. equals is identity, so the proxy equals only
        // itself.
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
            "generateStringFilterSqlAndDefinitions" -> filter(args[0] as String, args[2] as String) { "'${it.replace("'", "''")}'" }
            "generateNumberFilterSqlAndDefinitions" -> numberFilter(args[0] as String, args[1] as String)
            "supportsDerivedTablesStyle" -> "with"
            "sqlAs" -> "AS"
            "sqlTimezoneDbDateToQueryDate", "sqlTimezoneQueryDateToDbDate" -> args[0]
            "sqlDateSecond" -> "TO_CHAR(${args[0]}, 'YYYY-MM-DD HH24:MI:SS')"
            "sqlUnionAllSubquery" -> (args[0] as List<*>).joinToString(" UNION ALL ", "(", ")")
            "generateDateFilterSqlAndDefinition" -> dateFilter(args[0] as String, args[1] as String, args[8] as Long?)
            else -> if (m.returnType == java.lang.Boolean::class.java || m.returnType == java.lang.Boolean.TYPE) {
                // Any other Boolean method answers true only if it is named here, so capabilities
                // not listed read as unsupported.
                m.name in setOf("supportsSymmetricAggregates", "supportsCaseSensitive", "supportsJoins", "supportsBooleans",
                    "supportsCreateTableAsSelect", "supportsPersistentDerivedTables")
            } else try {
                // The remaining methods, hashCode and toString among them, run on
                // PostgresTestDialect.dialect by reflection with the same arguments.
                m.invoke(PostgresTestDialect.dialect, *args)
            } catch (e: InvocationTargetException) {
                // Unwraps the reflective wrapper so that callers see the delegate's own exception.
                throw e.targetException
            }
        }
    } as HTDialect
}
