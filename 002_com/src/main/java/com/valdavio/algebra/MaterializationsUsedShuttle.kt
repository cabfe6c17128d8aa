package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.TableScan

/**
 * Collects the materializations that are actually scanned in a plan:
 *
 * 1. Visit each table scan.
 * 2. Look up the scan's id in the materialization map.
 * 3. If there is a match, add the materialization name to the result list.
 */
class MaterializationsUsedShuttle(
    private val usedMaterializationsLookup: Map<Int, String>,
    private val materializationsUsed: MutableList<String>,
) : RelShuttleImpl() {
    override fun visit(scan: TableScan): RelNode {
        // Matches by the scan node's id, so only the exact scan nodes recorded in the lookup
        // count.
        val materializationName = usedMaterializationsLookup[scan.id]
        if (materializationName != null) {
            // Appended once per matching scan, so a materialization scanned twice is listed twice.
            materializationsUsed.add(materializationName)
        }
        return super.visit(scan)
    }
}
