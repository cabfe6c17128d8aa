package com.valdavio.algebra

import com.valdavio.algebra.SqlVisitor.AsIsRel
import kotlin.jvm.internal.Ref
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.TableScan
import org.apache.calcite.rel.type.RelDataType

/**
 * Records in [matchesRootRowType] whether an [AsIsRel] found in the tree
 * has the same row type as the root.
 */
class AsIsRowTypeShuttle(
    private val matchesRootRowType: Ref.BooleanRef,
    private val rootRowType: RelDataType
) : RelShuttleImpl() {
    override fun visit(tableScan: TableScan): RelNode {
        if (tableScan is AsIsRel) {
            // Each AsIsRel overwrites the flag, so when several are in the tree only the last one
            // visited decides it.
            matchesRootRowType.element = tableScan.rowType == rootRowType
        }
        return super.visit(tableScan)
    }
}
