package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidFieldInfo

/**
 * @property nodes the list of [Node]. These are used for the string form and emptiness of this row.
 * @property indexedValues a map from keys (either the field key, or its pivot key and field key joined by `|`)
 * to [LiquidFieldInfo]s.
 */
internal class IndexedLiquidRow(
    private val nodes: List<Node>,
    private val indexedValues: Map<String, LiquidFieldInfo>,
) : LiquidRow, Map<String, Any?> by indexedValues {

    /**
     * Emptiness follows nodes, not indexedValues, so a row can be empty and still answer lookups.
     */
    override fun isEmpty(): Boolean = nodes.isEmpty()

    override fun contains(key: String): Boolean = indexedValues.containsKey(key)

    override fun get(key: String, pivotKey: String?): LiquidFieldInfo? {
        // The plain key is tried before the pivot key, so an unpivoted value wins. For example,
        // key "a" with pivot "p" tries "a", then "p|a".
        val keysToTry = listOfNotNull(key, pivotKey?.let { "$it|$key" })
        return keysToTry
            .mapNotNull { keyToTry -> indexedValues[keyToTry] }
            .firstOrNull()
    }

    override fun toString(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append("{")
        nodes.forEachIndexed { idx, node ->
            stringBuilder.append(node.toString())
            // A comma goes only between nodes, so a row with no nodes prints "{}".
            if (idx < nodes.size - 1) stringBuilder.append(',')
        }
        stringBuilder.append('}')

        return stringBuilder.toString()
    }
}
