/*
 * Builds a model's object map from a list of parsed YAML entries. computeObjectMap walks each
 * entry once and sorts it by the first key it recognises, filling per-kind maps and model-level
 * settings and sending problems to the error collector. After the loop it runs checks that need
 * the whole list (persist_for against persist_with, unknown datagroups, strict label localization)
 * and adds the built-in map layers. It then packs everything into an ObjectMap. LocaleDef wraps
 * one locale entry so its strings can be looked up by key.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.NamedValueFormat
import com.valdavio.lookml_common.LookmlFieldType
import java.util.Locale

/**
 * strictLocalization is compared with true, so null behaves like false. mapLayerProvider may be
 * null unless a map_layers entry holds at least one map item.
 */
class ModelFromYaml(
    private val yamlDef: List<Any?>,
    private val strictLocalization: Boolean?,
    private val mapLayerProvider: MapLayer.MapLayerProvider?,
) :
    Model {

    /**
     * Top-level YAML keys that mark model-level entries; EXTENSION_KEY and CASE_SENSITIVE_KEY are
     * used only inside this class.
     */
    companion object {
        const val PERSIST_FOR_KEY = "persist_for"
        const val PERSIST_WITH_KEY = "persist_with"
        const val CONNECTION_KEY = "connection"
        const val FISCAL_MONTH_OFFSET_KEY = "fiscal_month_offset"
        const val LABEL_KEY = "label"
        const val WEEK_START_DAY_KEY = "week_start_day"
        const val VALUE_FORMATS_KEY = "value_formats"
        private const val EXTENSION_KEY = "extension"
        private const val CASE_SENSITIVE_KEY = "case_sensitive"
        const val MAP_LAYER_KEY = "map_layers"
    }

    class LocaleDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
        /**
         * The cast requires a "contents" map, and construction throws if the key is missing or
         * holds another type.
         */
        val contents: Map<*, *> =
            yamlDef["contents"] as Map<*, *>

        /**
         * Returns null both for a missing key and for a value that is not a String, such as a
         * number.
         */
        fun get(key: String): String? = contents[key] as? String
    }

    /**
     * Each map entry is handled by the first branch of the when that matches, so a map with both
     * "explore" and "view" keys counts only as an explore. Items that are not maps are skipped
     * without any error.
     */
    private fun computeObjectMap(
        yamlDef: List<Any>,
        modelErrorCollector: com.valdavio.aragonite.interfaces.LookmlErrorCollector,
    ): ObjectMap {
        val explores = mutableMapOf<String, ExploreDef>()
        val exploresExtensionRequired = mutableMapOf<String, YamlEntity>()
        val dashboards = mutableMapOf<String, YamlEntity>()
        val views = mutableMapOf<String, ViewDef>()
        val viewsExtensionRequired = mutableMapOf<String, YamlEntity>()
        val modelLevelEntities = mutableMapOf<String, YamlEntity>()
        val valueFormats = mutableMapOf<String, NamedValueFormat>()
        val datagroups = mutableMapOf<String, DataGroupDef>()
        val accessGrants = mutableMapOf<String, AccessGrantWithYaml>()
        val mapLayers = mutableMapOf<String, MapLayer>()
        val localeDefs = mutableMapOf<String, LocaleDef>()
        val includes = mutableListOf<YamlEntity>()
        val tests = mutableMapOf<String, YamlEntity>()

        // File and line positions are kept so that the checks after the loop can point issues back
        // at the declaring entry.
        var persistForFileAndLineNum: com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber? =
            null
        var persistForDeclared: String? = null
        var persistWithFileAndLineNum: com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber? =
            null
        var persistWithDeclared: String? = null
        // Stays empty when no connection entry exists or when its value is not a String.
        var connection = ""
        var label: LocalizableString? = null
        var labelFileAndLineNum: com.valdavio.aragonite.interfaces.LookmlErrorCollector.FileAndLineNumber? =
            null
        var weekStartDayIndex: Int? = null
        var fiscalMonthOffset: Int? = null
        var caseSensitive: Boolean? = null

        for (lookmlDef in yamlDef) {
            if (lookmlDef !is Map<*, *>) {
                continue
            }

            when {
                "explore" in lookmlDef -> {
                    // toString turns a missing or null value into "null" and a numeric name into
                    // its digits.
                    val name = lookmlDef["explore"].toString()
                    when {
                        // This check runs first, so an explore with a type is reported and never
                        // stored, even if it also requires extension.
                        lookmlDef.containsKey("type") -> {
                            // An explore declared with a `type` is reported as unexpected
                            modelErrorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.UNEXPECTED_EXPLORE_DEFINITION,
                                Companion.fileAndLineNumFromParams(lookmlDef),
                                listOf(
                                    Companion.fileAndLineNumFromParams(lookmlDef).file
                                )
                            )
                        }
                        // Explores that require extension go into their own map, last one winning,
                        // and are not checked against the duplicate names in explores.
                        lookmlDef[EXTENSION_KEY] == "required" -> {
                            // explore with extension required provision
                            exploresExtensionRequired[name] = YamlEntity(
                                Companion.preTransformAggTables(name, lookmlDef)
                            )
                        }

                        // The first explore with a name is kept, and later ones with that name are
                        // reported and dropped.
                        explores.containsKey(name) -> {
                            modelErrorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.DUPLICATE_EXPLORE_NAMES,
                                Companion.fileAndLineNumFromParams(lookmlDef),
                                listOf(name)
                            )
                        }

                        else -> {
                            explores[name] = ExploreDef(
                                Companion.preTransformAggTables(name, lookmlDef),
                                name
                            )
                        }
                    }
                }
                "view" in lookmlDef -> {
                    val name = lookmlDef["view"].toString()
                    // Views have no duplicate check, so a later view with the same name replaces
                    // the earlier one in its map.
                    if (lookmlDef[EXTENSION_KEY] == "required") {
                        // view with extension required provision
                        viewsExtensionRequired[name] = YamlEntity(lookmlDef)
                    } else {
                        val parsedLookml = ViewDef(lookmlDef)
                        views[name] = parsedLookml
                    }
                }

                "datagroup" in lookmlDef -> {
                    // The hard cast throws on a non-String datagroup name. DataGroupDef also
                    // receives this model's name.
                    val name = lookmlDef["datagroup"] as String
                    val parsedLookml = DataGroupDef(this.name, lookmlDef, modelErrorCollector)
                    datagroups[name] = parsedLookml
                }

                PERSIST_FOR_KEY in lookmlDef -> {
                    // A non-String value becomes null, yet the position is still set, so
                    // lookmlDuration is later called with a null declaration.
                    persistForDeclared = lookmlDef[PERSIST_FOR_KEY] as? String
                    persistForFileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    modelLevelEntities[PERSIST_FOR_KEY] = YamlEntity(lookmlDef)
                }

                PERSIST_WITH_KEY in lookmlDef -> {
                    persistWithDeclared = lookmlDef[PERSIST_WITH_KEY] as? String
                    persistWithFileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    modelLevelEntities[PERSIST_WITH_KEY] = YamlEntity(lookmlDef)
                }

                CONNECTION_KEY in lookmlDef -> {
                    connection = lookmlDef[CONNECTION_KEY] as? String ?: ""
                    modelLevelEntities[CONNECTION_KEY] = YamlEntity(lookmlDef)
                }

                "dashboard" in lookmlDef -> {
                    // A dashboard whose name is not a String is dropped silently.
                    val name = lookmlDef["dashboard"] as? String
                    name?.let { dashboards[it] = YamlEntity(lookmlDef) }
                }

                "access_grant" in lookmlDef -> {
                    val name = lookmlDef["access_grant"] as String
                    // If allowed_values is missing or not a list, it becomes an empty list, and a
                    // missing user_attribute becomes an empty string.
                    val allowedValues =
                        lookmlDef["allowed_values"] as? List<*> ?: emptyList<String>()
                    val userAttributeName = lookmlDef["user_attribute"] as? String ?: ""
                    val parsedLookml = AccessGrantWithYaml(
                        lookmlDef,
                        name,
                        userAttributeName,
                        allowedValues,
                        Companion.fileAndLineNumFromParams(lookmlDef)
                    )
                    accessGrants[name] = parsedLookml
                }

                "symmetric_aggregates" in lookmlDef -> {
                    // Accepted at model level but otherwise ignored
                }

                "locale_def" in lookmlDef -> {
                    // Both casts throw on malformed input. A later locale_def with the same locale
                    // replaces the earlier one.
                    val localeInfo = lookmlDef["locale_def"] as Map<*, *>
                    val locale = localeInfo["locale"] as String
                    localeDefs[locale] = LocaleDef(localeInfo)
                }

                LABEL_KEY in lookmlDef -> {
                    label = localizedStringParam(lookmlDef[LABEL_KEY])
                    labelFileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    modelLevelEntities[LABEL_KEY] = YamlEntity(lookmlDef)
                }

                VALUE_FORMATS_KEY in lookmlDef -> {
                    (lookmlDef[VALUE_FORMATS_KEY] as? List<*>)?.forEach { value ->
                        if (value is Map<*, *>) {
                            // Formats that makeNamedValueFormat rejects (null) are skipped. A
                            // later format with the same name replaces an earlier one.
                            Companion.makeNamedValueFormat(value, modelErrorCollector)?.let {
                                valueFormats[it.name] = it
                            }
                        }
                    }
                    modelLevelEntities[VALUE_FORMATS_KEY] = YamlEntity(lookmlDef)
                }

                WEEK_START_DAY_KEY in lookmlDef -> {
                    // The name is lowercased before lookup, so "Monday" is looked up as "monday".
                    // An unknown day leaves weekStartDayIndex at its earlier value.
                    val weekStartDay =
                        (lookmlDef[WEEK_START_DAY_KEY] as? String)?.lowercase(Locale.getDefault())
                    if (weekStartDay != null) {
                        if (LookmlFieldType.DAYS_OF_WEEK_INDEXES.containsKey(weekStartDay)) {
                            weekStartDayIndex = LookmlFieldType.DAYS_OF_WEEK_INDEXES.getValue(weekStartDay)
                        }
                    }
                    modelLevelEntities[WEEK_START_DAY_KEY] = YamlEntity(lookmlDef)
                }

                "include" in lookmlDef -> {
                    includes.add(YamlEntity(lookmlDef))
                }

                FISCAL_MONTH_OFFSET_KEY in lookmlDef -> {
                    // The value is converted through toString, so 3 gives 3, but "three" or 3.0
                    // ("3.0") gives null.
                    fiscalMonthOffset = lookmlDef[FISCAL_MONTH_OFFSET_KEY].toString().toIntOrNull()
                    modelLevelEntities[FISCAL_MONTH_OFFSET_KEY] = YamlEntity(lookmlDef)
                }

                CASE_SENSITIVE_KEY in lookmlDef -> {
                    // A non-Boolean value becomes null, which also skips the dialect check below.
                    caseSensitive = lookmlDef[CASE_SENSITIVE_KEY] as? Boolean
                    modelLevelEntities[CASE_SENSITIVE_KEY] = YamlEntity(lookmlDef)

                    // check if dialect supports `case_sensitive` param
                    if (caseSensitive != null && !htDialect.supportsCaseSensitive()) {
                        modelErrorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_CASE_SENSITIVE,
                            Companion.fileAndLineNumFromParams(lookmlDef),
                            listOf(htDialect.label)
                        )
                    }
                }

                "test" in lookmlDef -> {
                    (lookmlDef["test"] as? String)?.let {
                        // The first test with a name is kept, and later ones are reported and not
                        // stored.
                        if (tests.containsKey(it)) {
                            modelErrorCollector.addIssueFromTemplate(
                                LookmlErrorTemplate.DUPLICATE_LOOKML_TEST_DECLARATION,
                                Companion.fileAndLineNumFromParams(lookmlDef),
                                listOf(it)
                            )
                        } else {
                            tests[it] = YamlEntity(lookmlDef)
                        }
                    }
                }
                MAP_LAYER_KEY in lookmlDef -> {
                    (lookmlDef[MAP_LAYER_KEY] as? List<*>)?.forEach { value ->
                        if (value is Map<*, *>){
                            // The provider is only required once an actual map item appears, so an
                            // empty map_layers list works without one.
                            if (mapLayerProvider == null) {
                                throw AssertionError("Should provide a mapLayerProvider to use map_layer")
                            }
                            // Layers the provider rejects (null) are skipped. User layers can
                            // still be replaced by built-ins after the loop.
                            mapLayerProvider.fromRawDefinition(value, modelErrorCollector)?.let { layer ->
                                mapLayers[layer.name] = layer
                            }
                        }
                    }
                    modelLevelEntities[MAP_LAYER_KEY] = YamlEntity(lookmlDef)
                }

                else -> {
                    // Internal params are removed first. For example, an entry with one user key
                    // foo plus internal keys reports UNKNOWN_SINGLE_KEYWORD naming foo, while two
                    // unknown keys give the generic UNKNOWN_KEYWORD.
                    val unknownParams =
                        lookmlDef.filterKeys { !Companion.isInternalParam(it as? String) }

                    val fileAndLineNum = Companion.fileAndLineNumFromParams(lookmlDef)
                    if (unknownParams.size == 1 && unknownParams.keys.first() is String) {
                        val key = unknownParams.keys.first() as String
                        modelErrorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_SINGLE_KEYWORD,
                            fileAndLineNum,
                            listOf(key)
                        )
                    } else {
                        modelErrorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.UNKNOWN_KEYWORD,
                            fileAndLineNum
                        )
                    }
                }
            }
        }

        // Computed only if a persist_for entry was seen, using the last declared value.
        val persistForSeconds = persistForFileAndLineNum?.let {
            Companion.lookmlDuration(persistForDeclared, modelErrorCollector, it)
        }
        var persistForResult = persistForSeconds

        // If both are declared, the warning points at persist_for and its duration is dropped,
        // while persist_with stays. Non-String values were stored as null, so they never trigger
        // this check.
        if (persistForDeclared != null && persistWithDeclared != null) {
            modelErrorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.PERSIST_WITH_AND_PERSIST_FOR_MODEL_WARNING,
                persistForFileAndLineNum
            )
            persistForResult = null
        }

        // Runs after the loop, so a datagroup declared after persist_with still counts as known.
        if (persistWithDeclared != null && persistWithDeclared !in datagroups) {
            modelErrorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.PERSIST_WITH_UNKNOWN_DATAGROUP,
                persistWithFileAndLineNum,
                listOf(persistWithDeclared, this.name)
            )
        }

        // putAll runs after user layers were collected, so a built-in with the same name replaces
        // the user-defined layer.
        mapLayerProvider?.let { mapLayers.putAll(it.builtIns().associateBy { it.name }) }

        if (strictLocalization == true) {
            // Fires when there is no label, or when the label is not marked localized.
            if (label == null || label?.localized == false) {
                if (yamlDef.isNotEmpty()) {
                    // Without a label entry, the issue is placed at the position of the first YAML
                    // entry. No issue is raised for an empty list.
                    labelFileAndLineNum = labelFileAndLineNum
                        ?: Companion.fileAndLineNumFromParams(yamlDef.first() as Map<*, *>)

                    modelErrorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.MODEL_LABEL_NOT_LOCALIZED_IN_STRICT,
                        labelFileAndLineNum,
                        listOf(name)
                    )
                }
            }
        }

        // The arguments are positional, so their order must match the ObjectMap constructor.
        // persistForResult is null when persist_for was missing or conflicted with persist_with.
        return ObjectMap(
            explores,
            views,
            datagroups,
            accessGrants,
            connection,
            mapLayers,
            dashboards,
            valueFormats,
            localeDefs,
            tests,
            fiscalMonthOffset,
            weekStartDayIndex,
            caseSensitive,
            label,
            persistWithDeclared,
            persistForResult,
            includes,
            modelLevelEntities,
            exploresExtensionRequired,
            viewsExtensionRequired
        )
    }
}
