/*
 * Collects nodes in insertion order plus a flat key-to-cell index, then hands both to
 * IndexedLiquidRow in build.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidFieldInfo

class LiquidRowBuilder {
    private val nodes = mutableListOf<Node>()
    private val indexedValues = mutableMapOf<String, LiquidFieldInfo>()

    fun build(): LiquidRow {
        return IndexedLiquidRow(nodes, indexedValues)
    }

    fun addBaseNode(key: String, cell: LiquidFieldInfo) {
        val node = Node.BaseNode(key, cell)
        // A repeated key overwrites the earlier index entry, while both nodes remain in the list.
        indexedValues[key] = cell
        nodes.add(node)
    }

    fun addPivotedNode(key: String, children: List<Pair<String, LiquidFieldInfo>>) {
        // Pivoted children are indexed under "parentKey|childKey"
        val childNodes = children.map { (childKey, value) ->
            indexedValues["$key|$childKey"] = value
            Node.BaseNode(childKey, value)
        }
        // The pivot key itself is not indexed; with key "a" and child "b", only "a|b" is.
        val node = Node.PivotedNode(key, childNodes)
        nodes.add(node)
    }
}
