/*
 * Describes a map layer by name, label and url; providers build one from raw definitions or list
 * built-ins.
 */
package com.valdavio.aragonite.interfaces

interface MapLayer {
    val name: String
    val label: String
    val url: String

    interface MapLayerProvider {
        fun fromRawDefinition(hash: Map<*, *>, errorCollector: LookmlErrorCollector): MapLayer?
        fun builtIns(): List<MapLayer>
    }
}
