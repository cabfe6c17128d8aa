/*
 * Converts Calcite relational trees to SQL by extending RelToSqlConverter, and reshapes the output
 * for the dialect described by htDialect. visitInput records the requesting parent in lastParent
 * before each descent. visit(Aggregate) stores its select, a clone taken before any GROUP BY
 * rewrite, and the aggregate in lastAggInfo, so that a Project visited afterwards over that same
 * select can rebuild its GROUP BY from them. GROUP BY and ORDER BY lists from the aggregate, sort
 * and project visits all pass through transformGroupOrOrderNodeList, which turns items into
 * ordinals, aliases or kept expressions according to the dialect's style string.
 */
package com.valdavio.algebra

import com.google.common.collect.ImmutableList
import com.google.common.collect.ImmutableMap
import com.valdavio.dialects.HTDialect
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rel.core.Sort
import org.apache.calcite.rel.core.TableScan
import org.apache.calcite.rel.core.Uncollect
import org.apache.calcite.rel.core.Union
import org.apache.calcite.rel.rel2sql.RelToSqlConverter
import org.apache.calcite.rel.rel2sql.SqlImplementor
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlBasicCall
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlNodeList
import org.apache.calcite.sql.SqlNumericLiteral
import org.apache.calcite.sql.SqlPostfixOperator
import org.apache.calcite.sql.SqlSelect
import org.apache.calcite.sql.dialect.HiveSqlDialect
import org.apache.calcite.sql.dialect.MssqlSqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.AS
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.ROLLUP
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.ROW
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.util.SqlShuttle
import org.apache.calcite.util.Litmus
import java.math.BigDecimal

class CustomizedSqlConverter(dialect: SqlDialect, private val htDialect: HTDialect) :
        RelToSqlConverter(dialect) {
  /**
   * Parent of the node now being visited, set by visitInput; visit(Aggregate) and
   * isForceSubQueryProject read it and must do so before their own visitInput calls overwrite it.
   */
  private var lastParent: RelNode? = null
  /**
   * Holds the select built by the last visit(Aggregate), which later steps may mutate; a clone of
   * it taken before any GROUP BY rewrite; and that Aggregate.
   */
  private var lastAggInfo: Triple<SqlSelect, SqlSelect, Aggregate>? = null

  override fun visitInput(parent: RelNode?, i: Int, anon: Boolean, ignoreClauses: Boolean, expectedClauses: Set<Clause>?): Result {
    lastParent = parent
    return super.visitInput(parent, i, anon, ignoreClauses, expectedClauses)
  }

  override fun visit(agg: Aggregate): Result {
    // Captured before super.visit, because visiting the aggregate's input calls visitInput again
    // and replaces lastParent.
    val parent = lastParent
    return super.visit(agg).let { result0 ->
      val result = result0.asSelect()
      // The clone is made before setGroupBy below, so the second element keeps the GROUP BY
      // exactly as the base converter produced it.
      lastAggInfo = Triple(result, result.clone(SqlParserPos.ZERO) as SqlSelect, agg)
      // With a single grouping set under a Project, the rewrite is left to visit(Project), which
      // rebuilds the GROUP BY from lastAggInfo.
      if (result.group != null
              // Under a Project the group style is applied again in visit(Project)
              && (parent !is Project || agg.groupSets.size > 1)
              && result.selectList != null) {
        val groupNodes = transformGroupOrOrderNodeList(
                result.group!!, result.selectList!!, htDialect.groupStyle(),
                useExpressionForGrouping = false, isGroupBy = true
        )
        result.setGroupBy(groupNodes)
      }

      // More than one grouping set means a rollup-style aggregate; each branch below either flags
      // the later sort or replaces the GROUP BY with a ROLLUP call.
      val result1 =
        if (agg.groupSets.size > 1) {
          if (Dialects.isOldSchoolMysql(htDialect)) {
            // the order by is dropped later in visit(Sort)
            hadMysqlRollupSoSkipOrderBy = true
          } else if (htDialect.subtotalStrategy() == "rollup_with_dividers") {
            // Group by a ROLLUP over the aliases of the group columns
            val needs = agg.groupSet.map { i0 ->
              val node = result0.qualifiedContext().field(i0) as SqlIdentifier
              // Only the last name part of each group field is kept, quoted, so the rollup refers
              // to the column alias rather than the qualified expression.
              SqlIdentifier(node.names.last(), SqlParserPos.QUOTED_ZERO)
            }
            val newGroupNodeList = SqlNodeList(needs, SqlParserPos.ZERO)
            val rollupCall = ROLLUP.createCall(newGroupNodeList)
            result.setGroupBy(SqlNodeList.of(rollupCall))
          } else {
            // Put the operands of an existing ROLLUP into grouping precedence order
            val groupSetsNode = result.group?.list?.first()
            // Only a GROUP BY whose first item is already a ROLLUP call is reordered; any other
            // shape is left as built.
            if (groupSetsNode is SqlCall && groupSetsNode.operator == ROLLUP) {
              val newNode = reOrderRollupByGroupingPrecedence(groupSetsNode, agg)
              result.setGroupBy(SqlNodeList.of(newNode))
            }
          }
          val clauses = listOf(result0.maxClause())
          // Rebuilds the Result around the changed select, keeping only the highest clause the
          // original result had reached.
          result(result, clauses, agg, null)
        } else result0
      result1
    }
  }

  private fun reOrderRollupByGroupingPrecedence(groupSetsNode: SqlCall, agg: Aggregate): SqlNode {
    // Relies on the ROLLUP operands lining up position for position with the keys in agg.groupSet.
    val groupNodeList = groupSetsNode.operandList
    // Gives the group keys in rollup order; each key's position in this list is its precedence.
    val listInProperOrder = Aggregate.Group.getRollup(agg.groupSets)
    val groupingPrecedenceLookup = listInProperOrder.mapIndexed { i, it -> it to i }.toMap()

    // Example: groupSet {0, 2}, rollup order [2, 0], operands [a, c] gives pairs (0, a) and (2,
    // c), which sort to [c, a].
    val sqlNodeList =
      agg.groupSet
        .mapIndexed { i, it -> it to groupNodeList[i] }
        .sortedBy { groupingPrecedenceLookup[it.first] }
        .map { it.second }
    return ROLLUP.createCall(SqlNodeList(sqlNodeList, SqlParserPos.ZERO))
  }

  /**
   * Set by visit(Aggregate) for the old MySQL rollup case; while true, visit(Sort) removes the
   * ORDER BY.
   */
  private var hadMysqlRollupSoSkipOrderBy = false

  override fun visit(rel0: Sort): Result {
    if (rel0.input is Aggregate
        && hasTrickyRollup(rel0, rel0.input as Aggregate)) {
      // For this case the sort is replaced by the aggregate's own result: only a fetch is copied
      // over, and the sort's ordering keys and offset are not applied.
      return visit(rel0.input as Aggregate).let { aggVisitResult ->
        if (rel0.fetch != null) {
          aggVisitResult.asSelect().fetch =
            SqlNumericLiteral.createExactNumeric(rel0.fetch.toString(), SqlParserPos.ZERO)
        }
        aggVisitResult
      }
    }

    var tmpRes0 = super.visit(rel0)
    val result = tmpRes0.asSelect()

    // These dialects need an explicit select list instead of SELECT *, and an alias on qualified
    // column references.
    if (dialect is HiveSqlDialect || htDialect.dialectName() == "bigquery") {

      val builder = tmpRes0.builder(rel0)
      // A null select list stands for SELECT *, so one identifier is built from each field name of
      // the sort's row type.
      if (result.selectList == null) {
        val nodes: MutableList<SqlNode> = ArrayList()
        for (field in rel0.getRowType().fieldList) {
          nodes.add(SqlIdentifier(field.key.toString(), SqlParserPos.ZERO))
        }
        builder.setSelect(SqlNodeList(nodes, SqlParserPos.ZERO))
        tmpRes0 = builder.result()
      } else {
        // A qualified reference such as t.x becomes t.x AS x; unqualified items and calls are kept
        // as they are.
        val newSelectList =
          result.selectList?.map {
            if (it is SqlIdentifier && it.names.size > 1) {
              val alias = SqlIdentifier(it.names.last(), SqlParserPos.ZERO)
              AS.createCall(SqlParserPos.ZERO, it, alias)
            } else it
          }
        result.setSelectList(SqlNodeList(newSelectList, SqlParserPos.ZERO))
      }
    }

    if (hadMysqlRollupSoSkipOrderBy) {
      result.setOrderBy(null)
    } else {
      if (result.orderList != null && result.selectList != null) {
        // MssqlSqlDialect keeps GROUPING items as expressions instead of ordinals; all other
        // dialects use ordinals where the style allows.
        val orderList = transformGroupOrOrderNodeList(
                result.orderList!!, result.selectList!!,
                htDialect.orderByStyle(), useExpressionForGrouping = dialect is MssqlSqlDialect,
                isGroupBy = false)

        // Order items that print as the same SQL text are kept only once.
        result.setOrderBy(SqlNodeList(orderList.distinctBy { it.toString() }, SqlParserPos.ZERO))

        // Remove select items that contain a MUST_USE_ALIAS_SORT call
        result.selectList?.filterNot { selectItem ->
          var hadWeirdSorts = false
          // The shuttle only records whether a MUST_USE_ALIAS_SORT call occurs anywhere inside the
          // item; the returned node is ignored.
          selectItem.accept(object: SqlShuttle() {
            override fun visit(call: SqlCall): SqlNode? {
              if (call.operator == Calcite.MUST_USE_ALIAS_SORT) {
                hadWeirdSorts = true
              }
              return super.visit(call)
            }
          })
          hadWeirdSorts
        }.let {
          // Those items are dropped because transformGroupOrOrderNodeList has already turned the
          // sort call into an identifier carrying the alias.
          result.setSelectList(SqlNodeList(it, SqlParserPos.ZERO))
        }
      }
    }
    return tmpRes0
  }

  private fun transformGroupOrOrderNodeList(nodeList: SqlNodeList, selectNodeList: SqlNodeList, style: String, useExpressionForGrouping: Boolean, isGroupBy: Boolean): SqlNodeList {
    // Both steps run before the style switch: GROUP BY items whose date operator has a distinct
    // group-by form use that operator, and every MUST_USE_ALIAS_SORT call becomes an identifier
    // named by its first literal operand.
    val transformedNodeList = nodeList.map { node0: SqlNode ->
      val node =
      if (isGroupBy && node0 is SqlCall
              && node0.operator is Calcite.DateOperatorWithRollupability) {
        val operator = node0.operator as Calcite.DateOperatorWithRollupability

        val groupByOp = operator.forGroupBy()
        if (groupByOp === node0.operator) {
          node0
        } else {
          groupByOp.createCall(SqlParserPos.ZERO, node0.operandList)
        }
      } else {
        node0
      }
      node.accept(object: SqlShuttle() {
        override fun visit(call: SqlCall): SqlNode? {
          return if (call.operator == Calcite.MUST_USE_ALIAS_SORT) {

            SqlIdentifier((call.operandList.first() as SqlLiteral).getValueAs(String::class.java), SqlParserPos.ZERO)
          } else {
            super.visit(call)
          }
        }
      })
    }
    // Mutable copy of the select list, so matched entries can be cleared or removed and are not
    // matched twice.
    val selectNodeListMut = selectNodeList.toMutableList<SqlNode?>()

    when (style) {
      "number" -> {
        // ordinal style: refer to matching select items by their position
        var transformedNodeList1 = transformedNodeList.filterNotNull().map { it0: SqlNode ->
          val node = extractEquivalentSelectSqlNode(it0)

          // Example: select [a AS x, b AS y], order [b DESC, a]: b matches position 1 and becomes
          // 2 DESC, a matches position 0 and becomes 1.
          val selectPos = selectNodeListMut.indexOfFirst { selectNode -> selectNode != null && selectNodeMatches(selectNode, node) }
          if (selectPos != -1 && !(it0.kind == SqlKind.GROUPING && useExpressionForGrouping)) {
            val newNodeBasedOnIndex = SqlLiteral.createExactNumeric((selectPos + 1).toString(), SqlParserPos.ZERO)
            // each select item is matched at most once
            selectNodeListMut[selectPos] = null
            recreateGroupOrOrderNode(it0, newNodeBasedOnIndex)
          } else it0
        }.distinct()
        // compareBy puts false before true, so expressions stay first and ordinals follow in
        // ascending order; GROUP BY [2, b, 1] becomes [b, 1, 2].
        if (isGroupBy) {
          // non-ordinal items first, then the ordinals in ascending order
          transformedNodeList1 = transformedNodeList1.sortedWith(compareBy({it is SqlNumericLiteral}, { (it as? SqlNumericLiteral)?.getValueAs(Number::class.java)?.toInt() }))
        }
        transformedNodeList1
      }
      "name" -> {
        // alias style group by/order by, use the names for group bys and orderbys instead of ordinals
        transformedNodeList.filterNotNull().map { it0: SqlNode ->
          val node = extractEquivalentSelectSqlNode(it0)
          val locatedSelectNodeOpt = selectNodeListMut.firstOrNull { selectNode -> selectNode != null && selectNodeMatches(selectNode, node) }

          // The match must be a call with a second operand, which for an AS item is its alias;
          // that alias replaces the group or order expression.
          if (locatedSelectNodeOpt is SqlBasicCall && locatedSelectNodeOpt.operands[1] != null) {
            val newNode = locatedSelectNodeOpt.operands[1]!!

            // ORDER BY can use the same alias more than once, so the item is only removed from the
            // candidates for GROUP BY.
            if (isGroupBy) {
              // for group by, each select item is used at most once
              selectNodeListMut.remove(locatedSelectNodeOpt)
            }

            recreateGroupOrOrderNode(it0, newNode)
          } else it0
        }
      }
      else -> {
        // any other style keeps the expressions
        transformedNodeList
      }
    }.let {
      return SqlNodeList(it.distinct(), SqlParserPos.ZERO)
    }
  }

  private fun selectNodeMatches(selectNode: SqlNode, groupByNode: SqlNode): Boolean {
    // An AS item is compared by its expression, so a GROUP BY of a matches a select item a AS x;
    // Litmus.IGNORE makes a mismatch return false instead of failing.
    return if (selectNode.kind == SqlKind.AS && selectNode is SqlBasicCall) {
      val firstNode = selectNode.operands.first()!!

      firstNode.equalsDeep(groupByNode, Litmus.IGNORE)
    } else {
      selectNode.equalsDeep(groupByNode, Litmus.IGNORE)
    }
  }

  private fun recreateGroupOrOrderNode(originalNode: SqlNode, newNode: SqlNode): SqlNode {
    // A postfix operator such as DESC marks an item that carries its own sort direction.
    val nodeHadExplicitSort =
      originalNode is SqlBasicCall && originalNode.operator is SqlPostfixOperator

    // The direction wraps the new ordinal or alias, so 1 keeps DESC as 1 DESC.
    return if (nodeHadExplicitSort) {
      // keep the original asc/desc decorator around the new node
      SqlBasicCall((originalNode as SqlBasicCall).operator, arrayOf(newNode), SqlParserPos.ZERO)
    } else {
      newNode
    }
  }

  private fun extractEquivalentSelectSqlNode(node: SqlNode): SqlNode {
    val nodeHadExplicitSort =
      node is SqlBasicCall && node.operator is SqlPostfixOperator

    // The direction is stripped only for matching; recreateGroupOrOrderNode puts it back.
    return if (nodeHadExplicitSort) {
      // drop the asc/desc decorator to compare with the select list
      (node as SqlBasicCall).operands[0]!!
    } else {
      node
    }
  }

  private fun visitAsIsRel(asIs: SqlVisitor.AsIsRel): Result {
    // Only dialects without an implicit table alias take the special path, and only when the
    // table's last name equals Dialects.dropabbleImplicitTableAlias.
    if (!dialect.hasImplicitTableAlias()) {
      // the dropable implicit table alias stays as the alias of the from clause
      val name = asIs.table?.qualifiedName?.last()
      if (name == Dialects.dropabbleImplicitTableAlias) {
        // The aliases map ties that name to the row type, so column references in later clauses
        // are qualified with it.
        return Result(asIs.originalTableAndJoinNode, ImmutableList.of(Clause.FROM), null, asIs.input.rowType,
                mapOf(Dialects.dropabbleImplicitTableAlias to asIs.rowType))
      }
    }

    // In every other case the stored FROM node is used as it stands, with the usual aliasing from
    // the input rel.
    return result(asIs.originalTableAndJoinNode, ImmutableList.of(Clause.FROM), asIs.input, null)
  }

  /**
   * Removes a FLOOR call directly wrapped by a rollup-aware date operator in the select list,
   * handing the FLOOR operands to the date operator instead.
   */
  private fun trimRedundantFloorCalls(select: SqlSelect) {
    // A null select list is SELECT *, which has no items to rewrite.
    if (select.selectList == null) {
      return
    }

    select.selectList?.map { selectNode ->
      selectNode.accept(object: SqlShuttle() {
        override fun visit(call: SqlCall): SqlNode? {
          // Example: DATE_OP(FLOOR(x, unit)) becomes DATE_OP(x, unit); only the first operand is
          // checked, and the rebuilt call is not visited again.
          if (call.operator is Calcite.DateOperatorWithRollupability && call.operandList[0] is SqlCall) {
            val firstOperand = call.operandList[0] as SqlCall
            if (firstOperand.operator == SqlStdOperatorTable.FLOOR) {
              return (call.operator).createCall(SqlNodeList(firstOperand.operandList, SqlParserPos.ZERO))
            }
          }
          return super.visit(call)
        }
      })
    }.let {
      select.setSelectList(SqlNodeList(it, SqlParserPos.ZERO))
    }
  }

  /**
   * Decides whether the project must become its own SELECT over a subquery instead of merging into
   * its input's select.
   */
  private fun isForceSubQueryProject(x: Project): Boolean {
    // Depends on lastParent still holding this project's parent, which holds because it is called
    // before visitInput in visit(Project).
    val aggThenProjectSequence = lastParent is Aggregate && x.input is Aggregate
            && (x.input as Aggregate).input is Project

    return object : org.apache.calcite.rex.RexShuttle() {
      var forceSubquery = false
      var hasGroupingCall = false
      override fun visitCall(call: org.apache.calcite.rex.RexCall): RexNode {

        // Every call in the project's expressions is visited, nested ones included, so one
        // FORCE_SUBQUERY call anywhere is enough.
        if (call.op == Calcite.FORCE_SUBQUERY) {
          forceSubquery = true
        } else if (call.op.kind == SqlKind.GROUPING || call.op.kind == SqlKind.OVER || call.op.kind == SqlKind.WINDOW) {
          // grouping/over
          hasGroupingCall = true
        }
        return super.visitCall(call)
      }
    }.let {
      x.accept(it)

      // force a subquery when asked to, or for an agg over a project over an agg
      // that has no grouping or window call
      it.forceSubquery || aggThenProjectSequence && !it.hasGroupingCall
    }
  }

  /**
   * Returns the index of every input ref in the node's expressions, in visiting order with
   * duplicates kept, for example [0, 2, 0] for $0 + $2 and $0.
   */
  private fun gatherAllRefs(x: RelNode): List<Int> {
    val allRefs = mutableListOf<Int>()
    x.accept(object : org.apache.calcite.rex.RexShuttle() {
      override fun visitInputRef(inputRef: RexInputRef): RexNode {
        allRefs.add(inputRef.index)
        return super.visitInputRef(inputRef)
      }
    })
    return allRefs
  }

  /**
   * Thrown by singleInputRefFor to stop the traversal as soon as a second input ref is seen.
   */
  private class FoundTwo : Exception()

  /**
   * Collects every call in the group list, nested ones included, except ROW calls; identifiers on
   * their own are not collected.
   */
  private fun allGroupNodes(groupList: SqlNodeList): MutableList<SqlNode> {
    val allNodesFound = mutableListOf<SqlNode>()
    groupList.accept(
            object : SqlShuttle() {
              override fun visit(call: SqlCall): SqlNode? {
                if (call.operator != ROW) {
                  allNodesFound.add(call)
                }
                return super.visit(call)
              }
            })
    return allNodesFound
  }

  /**
   * Precondition: select.from is a call, such as an AS, whose first operand is a SqlSelect,
   * otherwise the casts below throw; the callers in visit(Project) check this first.
   */
  private fun flattenSelectForRefs(select: SqlSelect, refIDs: List<Int>, assumeMapping: Boolean = false): SqlSelect {
    val subSelect = (select.from as SqlBasicCall).operandList.first() as SqlSelect
    // Subselect items whose position appears in refIDs are kept; the rest are candidates to drop.
    val (toKeep, toDrop) = subSelect.selectList!!.list.withIndex().partition { it.index in refIDs }
    val toDropNodes = toDrop.map { it.value }
    if ((toDropNodes.isNotEmpty() || assumeMapping) && subSelect.group != null) {
      val allGroupNodes = allGroupNodes(subSelect.group!!)
      // Flattening is refused when a dropped item is also a grouping call, and the outer select is
      // then returned unchanged.
      if (allGroupNodes.none { it in toDropNodes }) {
        subSelect.setSelectList(SqlNodeList(toKeep.map { it.value }, SqlParserPos.ZERO))
        if (subSelect.hasOrderBy()) {
          // Example: select [a, b, c] with refs [0, 2] keeps [a, c]; ORDER BY [3, 1] loses 3
          // because only two items remain.
          subSelect.setOrderBy(
              SqlNodeList(
                  subSelect.orderList!!.filter {
                    it !is SqlNumericLiteral || (subSelect.selectList != null
                        && (it.value as BigDecimal).intValueExact() <= subSelect.selectList!!.size)
                  }.distinct(),
                  SqlParserPos.ZERO))
        }
        // The subselect replaces the outer select, whose FROM wrapper is discarded.
        return subSelect
      }
    }
    return select
  }

  fun visit(
      explicitlyAliasedRel: Calcite.ExplicitlyAliasedRelNode
  ): org.apache.calcite.rel.rel2sql.SqlImplementor.Result {

    val alias0 = explicitlyAliasedRel.explicitAlias
    // The wrapped rel is converted as a new root, and its select is wrapped as select AS alias.
    return visitRoot(explicitlyAliasedRel.wrappedRel).let { result ->
      val asSelect = result.asSelect()
      val node =
          SqlStdOperatorTable.AS.createCall(
              SqlParserPos.ZERO, asSelect, SqlIdentifier(alias0, SqlParserPos.ZERO))
      // The result is tagged with the SELECT clause and exposes the alias with the wrapped rel's
      // row type.
      return result(
          node, ImmutableList.of<Clause?>(Clause.SELECT), alias0,
          explicitlyAliasedRel.wrappedRel.rowType, ImmutableMap.of(alias0, explicitlyAliasedRel.wrappedRel.rowType))
    }
  }

  fun visit(relPartition: Calcite.RelPartition): SqlImplementor.Result {
    val result = visitRoot(relPartition.input)
    // Expected clauses hold only the last Clause value, taken from the declared order of the enum.
    return result(result.asSelect(), Clause.values().toList().let { listOf(it[it.size - 1]) }, relPartition.input, null)
  }

  private fun dropLookerFirstRestOfArgs(origProject: Project): Project {
    return origProject.accept(object: RexShuttle() {
      override fun visitCall(call: RexCall): RexNode {
        // A FIRST call keeps only its first operand, which is rewritten in turn; all other calls
        // are visited as usual.
        return if (call.operator != Calcite.FIRST) {
          super.visitCall(call)
        } else {
          val type = call.type
          val operands = call.operands

          call.clone(type, listOf(operands.first().accept(this)))
        }
      }
    }) as Project
  }

  override fun visit(origProject: Project): Result {
    val project = dropLookerFirstRestOfArgs(origProject)
    // Must run before visitInput below, since it reads lastParent.
    val isForceSubQueryProject = isForceSubQueryProject(project)
    val result0 = if (isForceSubQueryProject) {
      // Clause.FROM tells the base converter that this project needs its input as a FROM item, so
      // the project is built as its own SELECT over it.
      val result = visitInput(project, 0, Clause.FROM)
      val builder = result.builder(project)
      val nodes: MutableList<SqlNode> = mutableListOf()
      for (rex in project.projects) {
        // Each projected expression is translated in the builder's context, and addSelect aliases
        // it using the project's row type.
        val node = builder.context.toSql(null, rex)
        addSelect(nodes, node, project.rowType)
      }
      builder.setSelect(SqlNodeList(nodes, SqlParserPos.ZERO))
      builder.result()
    } else {
      super.visit(project)
    }

    var newResultAsSelect = result0.asSelect()
    if (dialect is MssqlSqlDialect) {
      // an ordered subquery without a fetch is flattened for mappings, otherwise it gets a fetch of -1
      val simulatedLimits = ((newResultAsSelect.from as? SqlBasicCall)?.operandList?.first()) as? SqlSelect
      // An ordered subselect in the FROM without a fetch is either flattened, when the project
      // only maps columns, or given a fetch of -1.
      if (simulatedLimits != null) {
        if (simulatedLimits.hasOrderBy() && simulatedLimits.fetch == null) {
          if (project.isMapping) {
            newResultAsSelect = flattenSelectForRefs(
                    newResultAsSelect, gatherAllRefs(project))
          } else {
            simulatedLimits.fetch =
              SqlNumericLiteral.createExactNumeric("-1", SqlParserPos.ZERO)
          }
        }
      }
    } else if (htDialect.dialectName() == "hive2") {
      // For the dialect named here, an ordered subselect under a mapping project is flattened even
      // when no select item would be dropped.
      val simulatedLimits = ((newResultAsSelect.from as? SqlBasicCall)?.operandList?.first()) as? SqlSelect
      if (simulatedLimits != null && simulatedLimits.hasOrderBy() && project.isMapping) {
        newResultAsSelect = flattenSelectForRefs(
                newResultAsSelect, gatherAllRefs(project), assumeMapping = true
        )
      }
    }

    if (htDialect.groupStyle() != "expression") {
      trimRedundantFloorCalls(newResultAsSelect)
    }

    val currentLastAggInfo = lastAggInfo
    // Applies only when this project sits directly over the select just produced by the last
    // visit(Aggregate).
    if (newResultAsSelect.group != null && currentLastAggInfo != null && newResultAsSelect == currentLastAggInfo.first) {
      val (_, lastAggSelectPristine, lastAgg) = currentLastAggInfo
      if (lastAgg.groupSets.size <= 1) { // Rollup transforms create their own group by nodes in visit(Aggregate)
        // If we were the last aggregate seen, rebuild the group by from that aggregate's
        // pristine group and select nodes
        val newSelectList =
          newResultAsSelect.selectList!!.mapIndexed { selectIdx, node ->
            // a select item that only refers to a group field of the last agg uses that agg's
            // select node
            val fromClauseInProj = project.projects[selectIdx]
            // Example: with two group keys, project expression $1 takes pristine select item 1; $3
            // or $0 + $1 keep the current node.
            when (val idxOfPrevGroup0 = singleInputRefFor(fromClauseInProj)?.index) {
              null -> node
              else ->  {
                if (idxOfPrevGroup0 < lastAgg.getGroupCount()) {
                  lastAggSelectPristine.selectList!!
                          .get(idxOfPrevGroup0)
                } else {
                  node
                }
              }
            }
          }

        // The rebuilt list is only used to match GROUP BY items; the select list of the result
        // itself is not replaced.
        newResultAsSelect.setGroupBy(
          transformGroupOrOrderNodeList(
            lastAggSelectPristine.group!!, SqlNodeList(newSelectList, SqlParserPos.ZERO),
            htDialect.groupStyle(), useExpressionForGrouping = false, isGroupBy = true
          ))
      }
    }

    val group = newResultAsSelect.group
    // In expression style, group items that print as the same SQL text are kept only once.
    if (htDialect.groupStyle() == "expression" && group != null) {
      // drop group items with the same SQL text
      newResultAsSelect.setGroupBy(
          SqlNodeList(group.distinctBy { it.toString() }, SqlParserPos.ZERO))
    }

    // A new Result is built only when flattening replaced the select; in-place changes are already
    // visible through result0.
    return if (newResultAsSelect != result0.asSelect()) {
      result(
          newResultAsSelect,
          listOf(result0.maxClause()),
          project,
          null
      )
    } else result0
  }

  override fun visit(rel0: Uncollect): Result {
    return when (rel0.input) {
      is Calcite.UnnestableScan -> {
        // The scan's column name is used both as the UNNEST argument and as the alias, giving
        // UNNEST(col) AS col.
        val needsRename = (rel0.input as Calcite.UnnestableScan).colName

        result(SqlStdOperatorTable.AS.createCall(
          SqlParserPos.ZERO, SqlStdOperatorTable.UNNEST.createCall(
          SqlParserPos.ZERO, SqlIdentifier(needsRename, SqlParserPos.ZERO)),
          SqlIdentifier(needsRename, SqlParserPos.ZERO)), ImmutableList.of(Clause.FROM), rel0, emptyMap());
      }
      else -> super.visit(rel0)
    }
  }

  override fun visit(e: Union): Result {
    return super.visit(e).let {
      // For this dialect the union is wrapped as the FROM of a new select.
      if (Dialects.isOldSchoolMysql(htDialect)) {
        // wrap the union in another select
        result(it.asFrom(),  ImmutableList.of(Clause.FROM), e, null)
      } else it
    }
  }

  override fun visit(scan: TableScan): Result {
    if (scan is SqlVisitor.AsIsRel) {
      return visitAsIsRel(scan)
    } else {
      val relTable = scan.getTable()!!
      val names = relTable.getQualifiedName()

      // the first name is the schema, which is dropped from the identifier
      assert(names.first() == "looker" || names.first() == "looker_test")
      assert(names.size > 1)
      val sqlIdentifier: SqlIdentifier = SqlIdentifier(names.drop(1), SqlParserPos.ZERO)

      // An explicit alias turns the identifier into identifier AS alias and is exposed with the
      // scan's row type.
      val scannableAlias = (scan as? Calcite.ExplicitlyAliasedTableScan)?.explicitAlias
      val sqlNode = when (scannableAlias) {
        null -> sqlIdentifier
        else -> SqlStdOperatorTable.AS.createCall(
        SqlParserPos.ZERO, sqlIdentifier, SqlIdentifier(scannableAlias, SqlParserPos.ZERO))
      }
      val alias = if (scannableAlias != null) {
       ImmutableMap.of(scannableAlias, scan.rowType)
      } else null
      return result(sqlNode, ImmutableList.of(Clause.FROM), scan, alias)
    }
  }

  companion object {
    /** Returns the only input ref in [rexNode], or null if there is none or more than one. */
    fun singleInputRefFor(rexNode: RexNode): RexInputRef? {
      // Example: $0 returns $0, $0 + $1 or $0 + $0 returns null, and a literal returns null.
      var singleRef: RexInputRef? = null
      return try {
        object : org.apache.calcite.rex.RexShuttle() {
          override fun visitInputRef(inputRef: RexInputRef): RexNode {
            // A second ref, even one equal to the first, throws, which ends the traversal early.
            if (singleRef != null) {
              throw FoundTwo()
            }
            return inputRef.also { singleRef = it }
          }
        }.let { rexNode.accept(it) }
        singleRef
      } catch (ex: FoundTwo) {
        null
      }
    }
  }
}
