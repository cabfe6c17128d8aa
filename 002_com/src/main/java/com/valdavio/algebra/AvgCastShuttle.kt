package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.RelBuilder

internal class AvgCastShuttle(private val visitor: SqlVisitor, private val relBuilder: RelBuilder) : RelShuttleImpl() {

  /**
   * Keeps the operator and numerator and multiplies the denominator by 1.0, so 7/2 gives 3.5
   * instead of 3. Operand 0 may be any expression.
   */
  private fun forceFloatDivision(divRex: RexCall): RexNode {
    val numCaseRex = divRex.operands[0]
    val denomRex = relBuilder.call(
      SqlStdOperatorTable.MULTIPLY,
      relBuilder.literal(1.0),
      divRex.operands[1]
    )
    return relBuilder.call(divRex.op, numCaseRex, denomRex)
  }

  override fun visit(project: LogicalProject): RelNode {
    // Children are rewritten first, but fields are looked up by the original project's names, so
    // indices must match the rewritten project.
    return super.visit(project).let { newRel ->
      val newProj = newRel as Project
      // The rewritten project's input is pushed so the rebuilt project sits on it.
      relBuilder.push(newProj.input)
      val newProjects = newProj.projects.mapIndexed { idx, rex ->
        val correspondingField =
          visitor.explore.fieldMap[project.rowType.fieldNames[idx]]
        // Only AVERAGE fields are rewritten; names missing from fieldMap pass through unchanged.
        if (correspondingField != null &&
          correspondingField.aggregateType == LookmlObjectTypes.AggregateType.AVERAGE
        ) {
          rex.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode {
              // Replace an integer cast of a division with the division itself,
              // its denominator multiplied by 1.0 so the result stays fractional
              // e.g. CAST(a/b AS INTEGER) => a/(1.0*b)
              if (call.kind == SqlKind.CAST &&
                call.operands[0] is RexCall &&
                call.operands[0].kind == SqlKind.DIVIDE &&
                call.type.sqlTypeName == SqlTypeName.INTEGER
              ) {
                val divRex = call.operands[0] as RexCall
                return forceFloatDivision(divRex)
              } else if (call.kind == SqlKind.DIVIDE && call.operands.first().type != call.operands.last().type
              ) {
                // On Presto, a FLOAT numerator over an operand of another type is forced to float division too
                return if ((
                  call.operands.first()
                    .type.sqlTypeName == SqlTypeName.FLOAT
                ) &&
                  visitor.dialect is Dialects.PrestoSqlDialect
                ) {
                  forceFloatDivision(call)
                } else {
                  super.visitCall(call)
                }
              }
              return super.visitCall(call)
            }
          })
        } else rex
      }
      // Rebuild only when an expression changed, keeping the field names; otherwise the visited
      // node is returned.
      if (newProjects != newRel.projects) {
        relBuilder.project(newProjects, newRel.rowType.fieldNames)
        relBuilder.build()
      } else newRel
    }
  }
}
