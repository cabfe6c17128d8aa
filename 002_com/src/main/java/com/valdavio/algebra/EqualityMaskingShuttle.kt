/*
 * Rewrites each equality comparison in a LogicalFilter that has a literal operand, wrapping every
 * literal in Calcite.MASK_CONSTANT. It then continues the walk into the filter's inputs.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.logical.LogicalFilter
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.tools.RelBuilder

internal class EqualityMaskingShuttle(private val relBuilder: RelBuilder) : RelShuttleImpl() {
  override fun visit(filter: LogicalFilter): RelNode {
    val maskedFilter = filter.accept(
      object : RexShuttle() {
        // For example, x = 5 becomes x = MASK_CONSTANT(5). Equalities without literals, and all
        // other calls, recurse into their operands unchanged.
        override fun visitCall(call: RexCall): RexNode = if (call.kind == SqlKind.EQUALS) {
          call.operands
            .takeIf { it.any { it.kind == SqlKind.LITERAL } }
            ?.let { operands ->
              relBuilder.call(
                call.operator,
                operands.map {
                  if (it.kind == SqlKind.LITERAL) {
                    relBuilder.call(Calcite.MASK_CONSTANT, it)
                  } else it
                }
              )

            } ?: super.visitCall(call)

        } else {
          super.visitCall(call)
        }
      }
    )
    // The result of accept is a plain RelNode, so the walk into its inputs continues from the
    // masked filter.
    return super.visit(maskedFilter)
  }

}
