/*
 * Walks a relational plan and throws at the first CAST it finds in a project's expressions; any
 * other plan goes through the default shuttle traversal.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlKind

// Rejects any CAST call in project expressions.
class SqlVisitorBaseTableAndJoinRelNode2 : RelShuttleImpl() {
    override fun visit(project: LogicalProject): RelNode {
        // The rewritten project returned by accept is thrown away, because this pass only checks.
        project.accept(object : RexShuttle() {
            override fun visitCall(call: RexCall): RexNode =
                if (call.operator.kind != SqlKind.CAST) super.visitCall(call) else throw SqlVisitor.LookerShouldNotParse()
        })
        // Default handling then visits the project's inputs, so lower projects are checked too.
        return super.visit(project)
    }
}
