/*
 * Walks a parsed SQL tree and throws as soon as it reaches a CAST call, so the caller can refuse
 * such queries.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.util.SqlShuttle

// Rejects any CAST call in the tree.
class SqlVisitorBaseTableAndJoinRelNode1 : SqlShuttle() {
    /**
     * Calls that are not CAST recurse through SqlShuttle, so nested calls get checked.
     */
    override fun visit(call: SqlCall): SqlNode? = if (call.operator.kind !== SqlKind.CAST) super.visit(call) else throw SqlVisitor.LookerShouldNotParse()
}
