/*
 * Appends a `${n}` placeholder for a Rex node to the shared builder, reusing each node's first
 * index and parenthesizing non-simple field SQL.
 */
package com.valdavio.algebra

import java.util.LinkedHashMap
import org.apache.calcite.rex.RexNode

/**
 * Helper for [FieldMap.toRex]
 */
internal class FieldMapAddOperand(
    private val operands: LinkedHashMap<RexNode, Int>,
    private val sb: StringBuilder,
) : ((RexNode, String) -> StringBuilder) {
    override fun invoke(rexNode: RexNode, fieldSql: String): StringBuilder {
        val nextIndex = operands.size
        // A repeat node gets its earlier index, and a new node gets the map size.
        val actualIdx = operands.putIfAbsent(rexNode, nextIndex) ?: nextIndex
        val requiresParens = !FieldMap.simpleIdentifierSqlRegex.matches(fieldSql)
        return if (requiresParens) sb.append("(\${$actualIdx})")
        else sb.append("\${$actualIdx}")
    }
}
