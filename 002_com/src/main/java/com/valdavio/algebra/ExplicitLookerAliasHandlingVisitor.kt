/*
 * Walks a relational tree and hands each table scan, union and values node the next alias from
 * aliasesInOrder, in visit order. Scans become explicitly aliased scans, and the topmost non-join
 * node on each side of a join is wrapped with the alias last handed out beneath it. Fields of
 * those aliased nodes are recorded as "alias.field" in initialFieldList, and each new node's id
 * maps to its alias in relIdToAliasMap. currentAlias and isTopNodeForAliasContext carry state
 * between visits, and scanCounter is never reset.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelHomogeneousShuttle
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.logical.LogicalJoin

class ExplicitLookerAliasHandlingVisitor(
  private val aliasesInOrder: List<String>
) : RelHomogeneousShuttle() {
  // Full list of fields, each prefixed with its table alias.
  val initialFieldList: MutableList<String> = mutableListOf()
  /**
   * Keyed by the id of each newly aliased scan or wrapped node, not the id of the node it
   * replaces.
   */
  val relIdToAliasMap: MutableMap<Int, String> = mutableMapOf()

  /**
   * Index of the next alias; scans, unions and values each consume one, so more of them than
   * aliases makes the list lookup throw.
   */
  private var scanCounter = 0
  /**
   * True for the root and for the first node reached on each join side; visit(relNode) clears it
   * before descending.
   */
  private var isTopNodeForAliasContext = true

  private var currentAlias: String? = null

  override fun visit(scan: org.apache.calcite.rel.core.TableScan): RelNode {
    // AsIsRel scans keep their form and consume no alias.
    if (scan is SqlVisitor.AsIsRel) {
      return scan
    }
    val alias = this.getNextAlias()
    // A bare scan directly on a join side records its own fields; under another node, the wrapping
    // step in visit(relNode) records them instead.
    if (this.isTopNodeForAliasContext) {
      scan.table!!.rowType.getFieldNames().forEach {
        this.initialFieldList.add("$alias.$it")
      }
    }
    val aliasedScan =
      Calcite.ExplicitlyAliasedTableScan(scan.cluster, scan.traitSet, scan.table!!, alias)
    this.relIdToAliasMap[aliasedScan.getId()] = alias
    return aliasedScan
  }

  private fun getNextAlias(): String {
    val alias = aliasesInOrder[scanCounter]
    this.scanCounter++
    this.currentAlias = alias
    return alias
  }

  override fun visit(join: LogicalJoin): RelNode {
    this.isTopNodeForAliasContext = true
    // visitChild returns a copy of the parent join with only that child replaced, so the new child
    // is read back out; the right side starts from the original join, hence right.right.
    val left = visitChild(join, 0, join.left) as LogicalJoin
    val realLeft = left.left
    currentAlias = null // Reset alias in this.currentAlias so next table can take it instead.
    this.isTopNodeForAliasContext = true
    val right = visitChild(join, 1, join.right) as LogicalJoin
    val realRight = right.right
    currentAlias = null
    val joinCopy =
      join.copy(
        join.getTraitSet(),
        join.condition,
        realLeft,
        realRight,
        join.joinType,
        join.isSemiJoinDone,
      )
    return joinCopy
  }

  override fun visit(relNode: RelNode): RelNode {
    val wasTopNodeForAliasContext = this.isTopNodeForAliasContext
    this.isTopNodeForAliasContext = false

    val maybeVisited: RelNode =
      if (
        relNode is org.apache.calcite.rel.logical.LogicalUnion ||
          relNode is org.apache.calcite.rel.logical.LogicalValues
      ) {
        // A derived table (union or values) takes the next alias without visiting its children
        this.getNextAlias()
        relNode
      } else {
        visitChildren(relNode)
      }
    // Example: a Project over a scan on a join side; the scan takes alias a, and because the
    // Project was top, its output fields are recorded as a.field and it is wrapped with a.
    if (currentAlias != null && wasTopNodeForAliasContext) {
      maybeVisited.rowType.getFieldNames().forEach {
        this.initialFieldList.add("$currentAlias.$it")
      }

      val aliasedNode = Calcite.makeExplicitlyAliasedRelNode(maybeVisited, currentAlias!!)
      this.relIdToAliasMap[aliasedNode.id] = currentAlias!!
      return aliasedNode
    } else {
      // Don't wrap
      return maybeVisited
    }
  }
}
