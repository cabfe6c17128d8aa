/*
 * Renders row cells as `"key"=>value` text: a base node prints its one cell, and a pivoted node
 * nests its children's text inside braces.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidFieldInfo

sealed class Node {
    abstract val key: String
    abstract val cell: LiquidFieldInfo?

    data class BaseNode(
        override val key: String,
        override val cell: LiquidFieldInfo
    ) : Node() {
        override fun toString(): String {
            val value = cell.getValue()
            // Numbers and null print bare (null as `null`), and anything else is double-quoted, so
            // 5 gives "k"=>5 and x gives "k"=>"x".
            val quotedValue = if (shouldQuote(value)) "\"$value\"" else "$value"
            return "\"$key\"=>$quotedValue"
        }

        private fun shouldQuote(value: Any?): Boolean = value !is Number && value != null
    }

    data class PivotedNode(
        override val key: String,
        val childNodes: List<BaseNode>
    ) : Node() {
        /**
         * A pivoted node has no cell of its own, and nothing in this class ever sets this, so it
         * stays null.
         */
        override var cell: LiquidFieldInfo? = null
            private set

        override fun toString(): String = buildString {
            append("\"$key\"=>")
            append('{')
            childNodes.forEachIndexed { idx, childNode ->
                append("$childNode")
                // Commas go only between children, so two children give "p"=>{"a"=>1,"b"=>2}.
                if (idx < childNodes.size - 1) {
                    append(',')
                }
            }
            append('}')
        }
    }
}
