/*
 * Wraps the maps of a parsed YAML model into typed definitions that the model is assembled from.
 * Each nested class takes one raw map and reads named keys from it. A missing or wrongly typed key
 * yields null or an empty value, except where a hard cast is used. DataGroupDef reports problems
 * to the error collector it is given. ObjectMap then holds the built definitions and model-level
 * settings as lookup tables keyed by name. ViewDef and DataGroupDef are inner classes, so only an
 * existing ModelFromYaml instance can create them.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.DataGroup
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.AccessGrantImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.NamedValueFormat

class ModelFromYaml(
    val yamlDef: List<Any?>,
    private val modelErrorCollector: LookmlErrorCollector
) : Model {

    /** Exposes the raw YAML map an entity was built from. */
    private interface HasYaml {
        val yamlDef: Map<*, *>
    }

inner class ViewDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
    val yamlDefWrapped = ParamsChecker(yamlDef, setOf("view"))

    val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber =
            Companion.fileAndLineNumFromParams(yamlDefWrapped)

    /**
     * Entries that are not maps are dropped. A missing or non-list value gives an empty list,
     * never null.
     */
    val fields: List<Map<*, *>> =
            (yamlDefWrapped["fields"] as? List<*>)?.mapNotNull { it as? Map<*, *> }
                    ?: listOf()

    // Falls back to view_label when no label is given.
    val label: LocalizableString? =
            localizedStringParam(
                    yamlDefWrapped["label"] as? String ?: yamlDefWrapped["view_label"] as? String
            )

    val sqlTableName: String? = yamlDefWrapped["sql_table_name"] as? String

    /**
     * The as? cast checks only that the value is a Map. Because of type erasure, key and value
     * types are not checked here.
     */
    val derivedTable: Map<String, Any?>? =
            yamlDefWrapped["derived_table"] as? Map<String, Any?>

    /**
     * Null when sets is absent or not a map. Otherwise, keys that isInternalParam accepts are
     * removed before the sets are exposed.
     */
    val sets: Map<String, Any>? =
            (yamlDefWrapped["sets"] as? Map<String, Any>)
                    ?.filterKeys { !Companion.isInternalParam(it) }

    /**
     * Like derivedTable, only the List type is checked. The elements are not checked to be
     * strings.
     */
    val drillFields: List<String>? = yamlDefWrapped["drill_fields"] as? List<String>

    val suggestions: Boolean? = yamlDefWrapped["suggestions"] as? Boolean

    val requiredAccessGrants: List<String>? =
            yamlDefWrapped["required_access_grants"] as? List<String>
}

inner class DataGroupDef(
        modelName: String,
        yamlDef: Map<*, *>,
        modelErrorCollector: LookmlErrorCollector
) : YamlEntity(yamlDef), DataGroup {
    override val name: String
    override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber

    override val modelName: String = modelName

    override val label: LocalizableString?
    override val description: LocalizableString?

    override val maxCacheAge: Int?
    override val sqlTrigger: String?

    init {
        val paramsChecker = ParamsChecker(yamlDef)
        // This is a hard cast, so a non-string sql_trigger throws ClassCastException instead of
        // becoming null.
        sqlTrigger = paramsChecker["sql_trigger"] as String?
        fileAndLineNum = Companion.fileAndLineNumFromParams(yamlDef)
        maxCacheAge =
                Companion.lookmlDuration(
                        paramsChecker["max_cache_age"] as String?,
                        modelErrorCollector,
                        fileAndLineNum
                )
        // A missing or non-string datagroup key throws here, because name is non-null.
        name = paramsChecker["datagroup"] as String
        label = localizedStringParam(paramsChecker["label"])
        description = localizedStringParam(paramsChecker["description"])

        // For example, a datagroup with only a label gets this error but is still built with both
        // values null.
        if (sqlTrigger == null && maxCacheAge == null) {
            modelErrorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.DATAGROUP_MUST_HAVE_TRIGGER_OR_MAX_CACHE,
                    fileAndLineNum
            )
        }

        // Runs after every read has gone through paramsChecker rather than directly through
        // yamlDef.
        paramsChecker.checkParams(
                modelErrorCollector = modelErrorCollector,
                kindStringPlaintext = "datagroup definition"
        )
    }
}

/**
 * Not inner, so it can be built without a ModelFromYaml instance. It throws if contents is missing
 * or not a map.
 */
class LocaleDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
    val contents: Map<*, *> = yamlDef["contents"] as Map<*, *>

    /**
     * Returns null for absent keys and for values that are not strings.
     */
    operator fun get(key: String): String? = contents[key] as? String
}

/**
 * Keeps the raw map next to the built grant through HasYaml.
 */
class AccessGrantWithYaml(
        override val yamlDef: Map<*, *>,
        name: String,
        userAttributeName: String,
        allowedValuesList: List<String>,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber
) :
        AccessGrantImpl(name, userAttributeName, allowedValuesList, fileAndLineNumber),
        HasYaml

class ObjectMap(
        val exploreDefs: Map<String, ExploreDef>,
        val viewDefs: Map<String, ViewDef>,
        val dataGroupDefs: Map<String, DataGroupDef>,
        val accessGrants: Map<String, AccessGrantWithYaml>,
        val connection: String,
        val mapLayers: Map<String, MapLayer>,
        val dashboardsRaw: Map<String, YamlEntity>,
        val valueFormats: Map<String, NamedValueFormat>,
        val localeDefs: Map<String, LocaleDef>,
        val tests: Map<String, YamlEntity>,
        val fiscalMonthOffset: Int?,
        val weekStartOffset: Int?,
        val caseSensitive: Boolean?,
        val label: LocalizableString?,
        val persistWith: String?,
        val persistFor: Int?,
        val includes: List<YamlEntity>,
        val modelLevelEntities: Map<String, YamlEntity>,
        val exploreExtensionRequired: Map<String, YamlEntity>,
        val viewExtensionRequired: Map<String, YamlEntity>
)
}
