package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.TableScan

/**
 * Stops at the first table scan it visits by throwing it wrapped in a FoundScan.
 */
class FirstScanShuttle : RelShuttleImpl() {
    override fun visit(scan: TableScan): RelNode {
        // Throwing ends the walk at once, so callers must catch FoundScan; this never returns a
        // node.
        throw SqlVisitor.FoundScan(scan)
    }
}
