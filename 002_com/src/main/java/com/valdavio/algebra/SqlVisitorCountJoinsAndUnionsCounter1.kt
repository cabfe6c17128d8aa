/*
 * Counts join and union nodes while walking a relational plan; read both public counters after the
 * plan has accepted the shuttle.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.logical.LogicalJoin
import org.apache.calcite.rel.logical.LogicalUnion

class SqlVisitorCountJoinsAndUnionsCounter1 : RelShuttleImpl() {

    /**
     * The counters are never reset, so one instance reused across plans adds up the totals.
     */
    var joinCounter = 0
    var unionCounter = 0

    /**
     * Counting happens before super.visit, so joins nested below this one are counted as well.
     */
    override fun visit(join: LogicalJoin): RelNode {
        joinCounter++
        return super.visit(join)
    }

    override fun visit(join: LogicalUnion): RelNode {
        unionCounter++
        return super.visit(join)
    }
}
