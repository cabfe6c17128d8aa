/*
 * Applies fieldNames as output names on the first Aggregate, Project or TableScan met on each
 * path. These overrides do not call super, so nodes below them are left as they are. Other node
 * types pass through while their inputs are visited.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.RelShuttleImpl
import org.apache.calcite.rel.core.TableScan
import org.apache.calcite.rel.logical.LogicalAggregate
import org.apache.calcite.rel.logical.LogicalProject
import org.apache.calcite.tools.RelBuilder

internal class ProjectRenamingShuttle(private val relBuilder: RelBuilder, private val fieldNames: List<String>) : RelShuttleImpl() {
  override fun visit(aggregate: LogicalAggregate): RelNode {
    relBuilder.push(aggregate)
    relBuilder.rename(fieldNames)
    return relBuilder.build()
  }

  override fun visit(project: LogicalProject): RelNode {
    relBuilder.push(project)
    relBuilder.rename(fieldNames)
    return relBuilder.build()
  }

  /**
   * Scans are renamed through the builder too, which may place a projection above the scan
   * carrying the new names.
   */
  override fun visit(table: TableScan): RelNode {
    relBuilder.push(table)
    relBuilder.rename(fieldNames)
    return relBuilder.build()
  }
}
