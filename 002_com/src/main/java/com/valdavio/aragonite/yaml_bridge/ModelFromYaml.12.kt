/*
 * Wraps parsed YAML (nested lists, maps and scalars) as a named Model and keeps the parsing
 * helpers in its companion. The helpers read raw YAML maps, which carry "__FILE" and "__LINE_NUM"
 * annotations that are turned into error locations. Invalid definitions are reported to a
 * LookmlErrorCollector and yield null rather than an exception. The one exception is
 * fileAndLineNumFromParams, which throws when the line annotation is missing.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.NamedValueFormat
import com.valdavio.aragonite.prepare.FieldNameValidator

class ModelFromYaml(
    private val modelErrorCollector: LookmlErrorCollector,
    val yamlDef: List<Any>,
    override val name: String
) : Model {

    /**
     * Lets YamlEntity expose its raw map, while the Map delegation forwards every read to that
     * same map, with unchecked key and value types.
     */
    private interface HasYaml {
        val yamlDef: Map<*, *>
    }

    // Read-only map view over a YAML definition
    open class YamlEntity(override val yamlDef: Map<*, *>) :
        HasYaml, Map<Any?, Any?> by (yamlDef as Map<Any?, Any?>)

    companion object {

        /**
         * Recursively sums a rough byte estimate: map keys and values both count, lists sum their
         * elements, strings cost two per character, and anything else, null included, costs 8; for
         * example {"ab": 1} gives 4 + 8 = 12.
         */
        fun computeNestedSizeHeuristic(yamlEntity: Any?): Long = when (yamlEntity) {
            is Map<*, *> -> yamlEntity.map { (k, v) ->
                computeNestedSizeHeuristic(k) + computeNestedSizeHeuristic(v)
            }.sum()

            is List<*> -> yamlEntity.map { computeNestedSizeHeuristic(it) }.sum()

            // we are naively assuming all string characters are 2 bytes
            is String -> yamlEntity.length * 2L

            else -> 8L
        }

        @Suppress("ReturnCount", "ComplexMethod")
        private fun preTransformAggTables(exploreName: String, exploreYamlDef: Map<*, *>): Map<*, *> {
            // A missing or non-list value gives null, which is still written back under the key
            // below.
            val aggTables = exploreYamlDef["aggregate_tables"] as? List<*>
            val flattenedAggTables = aggTables?.mapNotNull { aggTable ->
                if (aggTable is Map<*, *>) {
                    // Materialization settings are lifted to the table's top level and overwrite
                    // same-named keys; for example {name: t, materialization: {sql_trigger_value:
                    // x}} becomes {name: t, sql_trigger_value: x}.
                    val mat = aggTable["materialization"] as? Map<*, *>
                    val aggTableMutable = aggTable.toMutableMap()
                    if (mat != null) {
                        aggTableMutable.remove("materialization")
                        aggTableMutable.putAll(mat)
                    }
                    // Set after the merge, so the owning explore's name wins over any explore key
                    // in the table or its materialization.
                    aggTableMutable["explore"] = exploreName
                    aggTableMutable
                } else {
                    // entries that are not maps are dropped by mapNotNull
                    null
                }
            }
            // Map plus pair builds a new map that replaces aggregate_tables, leaving the input
            // unchanged.
            return exploreYamlDef + ("aggregate_tables" to flattenedAggTables)
        }

        /**
         * Produce a NamedValueFormat from the field definition
         *
         * Returns null and records an issue when the definition is invalid
         */
        private fun makeNamedValueFormat(
            yamlDef: Map<*, *>?,
            modelErrorCollector: LookmlErrorCollector
        ): NamedValueFormat? {
            val yamlDefWrapped = ParamsChecker(yamlDef as Map<Any?, Any?>)

            val name = yamlDefWrapped["name"] as? String
            val format = yamlDefWrapped["value_format"] as? String
            // Computed before validation so each issue points at this definition; this throws if
            // the line annotation is absent.
            val errorLocation = fileAndLineNumFromParams(yamlDefWrapped)

            // Handle all the error cases which were tripped

            if (name == null) {
                modelErrorCollector.addIssueFromTemplate(LookmlErrorTemplate.NO_NAME_GIVEN_FOR_VALUE_FORMAT, errorLocation)
                return null
            }

            if (!FieldNameValidator.isValidLookerFieldLikeName(name)) {
                modelErrorCollector.addIssueFromTemplate(LookmlErrorTemplate.INVALID_VALUE_FORMAT_NAME, errorLocation)
                return null
            }
            if (format == null) {
                modelErrorCollector.addIssueFromTemplate(LookmlErrorTemplate.NO_VALUE_FORMAT_GIVEN_IN_DEFINITION, errorLocation)
                return null
            }

            // Absent or non-Boolean values mean non-strict checking.
            val strictFormatChecking = yamlDefWrapped["strict_value_format"] as? Boolean ?: false

            return NamedValueFormat.make(
                name,
                format,
                strictFormatChecking,
                modelErrorCollector,
                errorLocation
            )
        }

        /**
         * Removes one trailing "s" after a word character, so "hours" looks up "hour".
         */
        private val PLURAL_REGEX = Regex("(?<=\\w)s$")
        private val UNIT_SIZE = mapOf(
            "second" to 1,
            "minute" to 60,
            "hour" to 60 * 60,
            "day" to 60 * 60 * 24,
            "week" to 60 * 60 * 24 * 7
        )

        /**
         * Converts a LookML duration to seconds; for example "2 hours" splits into ["2", "hours"],
         * misses the map, strips to "hour" (3600) and returns 7200.
         */
        fun lookmlDuration(
            durationDeclaration: String?,
            errorCollector: LookmlErrorCollector,
            fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
        ): Int? {
            if (durationDeclaration == null) return null
            // "disabled" means zero seconds rather than an error.
            if (durationDeclaration == "disabled") return 0

            val split = durationDeclaration.split(WS_REGEX)
            val amount = split.firstOrNull()?.toIntOrNull()
            // Exactly two whitespace-separated parts are required, so "5" is malformed, and so is
            // " 5 days", since its leading empty part is not a number.
            if (amount == null || split.size != 2) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.MALFORMED_DURATION_PARAMETER, fileAndLineNumber, listOf(durationDeclaration)
                )
                return null
            }
            val unit = split.last()

            val unitSecs = UNIT_SIZE[unit] ?: UNIT_SIZE[PLURAL_REGEX.replace(unit, "")]
            if (unitSecs == null) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.BAD_DURATION_UNIT, fileAndLineNumber, listOf(durationDeclaration)
                )
                return null
            }

            return amount * unitSecs
        }

        private val WS_REGEX = "\\s+".toRegex()

        // Internal parameters carry the source file and line annotations
        fun isInternalParam(paramName: String?) =
            paramName == "__FILE" || paramName == "__LINE_NUM"

        fun fileAndLineNumFromParams(it: Map<*, *>): LookmlErrorCollector.FileAndLineNumber {
            val file = it["__FILE"] as? String
            // The line number may arrive as Long or Int depending on the parser; a missing file
            // name becomes "__inline__".
            val lineNum = (it["__LINE_NUM"] as? Long)?.toInt() ?: it["__LINE_NUM"] as? Int
            if (lineNum == null) throw AssertionError("Always expect a line num annotation in Looker YAML")
            return LookmlErrorCollector.FileAndLineNumber(file ?: "__inline__", lineNum)
        }
    }
}
