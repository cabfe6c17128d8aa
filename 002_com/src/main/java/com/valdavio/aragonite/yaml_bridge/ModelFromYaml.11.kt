/*
 * Holds the parsed contents of a YAML model: ObjectMap collects named definitions and model-wide
 * settings, and LocaleDef looks up strings in a locale's contents map.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.NamedValueFormat

class ModelFromYaml : Model {
    /**
     * Nullable settings stay null when unset, while the three internal maps are visible only
     * inside this module.
     */
    data class ObjectMap(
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
        internal val modelLevelEntities: Map<String, YamlEntity>,
        internal val exploreExtensionRequired: Map<String, YamlEntity>,
        internal val viewExtensionRequired: Map<String, YamlEntity>,
    )


    class LocaleDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
        /**
         * The hard cast throws at construction if contents is missing or is not a map.
         */
        val contents = yamlDef["contents"] as Map<*, *>

        /**
         * A missing key or a non-string value such as a number yields null rather than throwing.
         */
        operator fun get(key: String) = contents[key] as? String
    }

    private interface HasYaml {
        val yamlDef: Map<*, *>
    }
}
