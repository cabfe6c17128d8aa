/*
 * Visits every node of a plan. Names mapped from node ids go into the caller's foundUsedViews set,
 * and the shared flag is set when an AsIsRel's table is not among usedMaterializations.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelHomogeneousShuttle
import org.apache.calcite.rel.RelNode
import kotlin.jvm.internal.Ref

internal class UsedViewsShuttle(
  private val usedMaterializations: Set<String>,
  private val foundFullFromJoinNode: Ref.BooleanRef,
  private val aliasToRelIdMap: Map<Int, String>,
  private val foundUsedViews: MutableSet<String>
) : RelHomogeneousShuttle() {
  override fun visit(relNode: RelNode): RelNode {
    when (relNode) {
      is SqlVisitor.AsIsRel -> {
        // The last qualified-name element is the bare table name; the !! throws if the AsIsRel has
        // no table.
        if (!usedMaterializations.contains(relNode.table!!.qualifiedName.last())) {
          foundFullFromJoinNode.element = true
        }
      }

      else -> aliasToRelIdMap[relNode.id]?.let {
        foundUsedViews.add(it)
      }
    }
    return super.visit(relNode)
  }
}
