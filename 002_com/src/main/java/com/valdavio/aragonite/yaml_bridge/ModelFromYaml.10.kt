package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.model.NamedValueFormat

class ModelFromYaml : Model {

    // ------------------------------------------------------------------
    // Locale definition
    // ------------------------------------------------------------------

    /**
     * A locale block inside `locale_mapping:`, e.g.:
     * ```
     * locale_mapping:
     *   de:
     *     contents:
     *       country: "Land"
     * ```
     */
    class LocaleDef(yamlDef: Map<*, *>) : YamlEntity(yamlDef) {
        /**
         * A locale block without a `contents:` map fails here at construction, since the non-safe
         * cast rejects both null and non-map values.
         */
        val contents: Map<*, *> = yamlDef["contents"] as Map<*, *>

        /**
         * Returns null when the key is absent or its value is not a string, such as a number or
         * nested map.
         */
        operator fun get(key: String): String? = contents[key] as? String
    }



    /**
     * Holds the parsed pieces of one model. Nullable settings are null when the YAML leaves them
     * out, and the getters hand back the same instances passed in rather than copies.
     */
    class ObjectMap(
        private val exploreDefs: Map<String, ExploreDef>,
        private val viewDefs: Map<String, ViewDef>,
        private val dataGroupDefs: Map<String, DataGroupDef>,
        private val accessGrants: Map<String, AccessGrantWithYaml>,
        private val connection: String,
        private val mapLayers: Map<String, MapLayer>,
        private val dashboardsRaw: Map<String, YamlEntity>,
        private val valueFormats: Map<String, NamedValueFormat>,
        private val localeDefs: Map<String, LocaleDef>,
        private val tests: Map<String, YamlEntity>,
        private val fiscalMonthOffset: Int?,
        private val weekStartOffset: Int?,
        private val caseSensitive: Boolean?,
        private val label: LocalizableString?,
        /** Raw persist_with value. */
        private val persistWith: String?,
        /** Raw persist_for value. */
        private val persistFor: Int?,
        private val includes: List<YamlEntity>,
        private val modelLevelEntities: Map<String, YamlEntity>,
        private val exploreExtensionRequired: Map<String, YamlEntity>,
        private val viewExtensionRequired: Map<String, YamlEntity>,
    ) {
        /** The raw YAML definitions of the entities, grouped by entity type. */
        fun allEntitiesByType(): Map<String, Map<String, Map<*, *>>> {
            // Only the raw YAML map of each entity is kept, keyed by entity name. The maps are
            // rebuilt on every call, so later changes to them do not reach this object.
            return mapOf(
                "explore" to exploreDefs.mapValues { it.value.yamlDef },
                "explore_extension_required" to exploreExtensionRequired.mapValues { it.value.yamlDef },
                "view" to viewDefs.mapValues { it.value.yamlDef },
                "view_extension_required" to viewExtensionRequired.mapValues { it.value.yamlDef },
                "datagroup" to dataGroupDefs.mapValues { it.value.yamlDef },
                "model" to modelLevelEntities.mapValues { it.value.yamlDef },
                "connection" to (modelLevelEntities["connection"]?.let { mapOf(connection to it.yamlDef) } ?: emptyMap()),
                "locale_mapping" to localeDefs.mapValues { it.value.yamlDef },
                "access_grant" to accessGrants.mapValues { it.value.yamlDef },
                )
        }

        /** Explore definitions, keyed by name. */
        fun getExploreDefs() = exploreDefs
        /** View definitions, keyed by name. */
        fun getViewDefs() = viewDefs
        /** Datagroup definitions, keyed by name. */
        fun getDataGroupDefs() = dataGroupDefs
        /** Access grant definitions, keyed by name. */
        fun getAccessGrants() = accessGrants
        /** The connection name. */
        fun getConnection() = connection
        /** Map layer definitions, keyed by name. */
        fun getMapLayers() = mapLayers
        /** Raw dashboard definitions, keyed by name. */
        fun getDashboardsRaw() = dashboardsRaw
        /** Named value format definitions, keyed by name. */
        fun getValueFormats() = valueFormats
        /** Locale definitions, keyed by locale. */
        fun getLocaleDefs() = localeDefs
        /**
         * Raw test definitions, keyed by name.
         */
        fun getTests() = tests
        /** Fiscal month offset, or null if not set. */
        fun getFiscalMonthOffset() = fiscalMonthOffset
        /** Week start day offset, or null if not set. */
        fun getWeekStartOffset() = weekStartOffset
        /** Whether identifiers are case-sensitive, or null if not set. */
        fun getCaseSensitive() = caseSensitive
        /** Human-readable label, or null if not set. */
        fun getLabel() = label
        /** Raw persist_with value, or null if not set. */
        fun getPersistWith() = persistWith
        /** Raw persist_for value, or null if not set. */
        fun getPersistFor() = persistFor
        /** Entries of the `include:` directives. */
        fun getIncludes() = includes
        /** Definitions at the model level, keyed by name. */
        internal fun getModelLevelEntities() = modelLevelEntities
        /** Raw explores that require extension, keyed by explore name. */
        internal fun getExploreExtensionRequired() = exploreExtensionRequired
        /** Raw views that require extension, keyed by view name. */
        internal fun getViewExtensionRequired() = viewExtensionRequired
    }
}
