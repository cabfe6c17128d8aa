/*
 * Extends Calcite's materialized-view project-aggregate rule so that a nonstandard rollup from
 * SqlVisitor takes priority whenever the rule asks how to roll up an aggregate function.
 */
package com.valdavio.algebra

import org.apache.calcite.plan.hep.HepProgram
import org.apache.calcite.rel.rules.materialize.MaterializedViewProjectAggregateRule
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.tools.RelBuilderFactory

internal class DialectAwareProjectAggregateRule(private val dialectName: String, private val skipUnionForBqDatatypeBug: Boolean, relBuilderFactory: RelBuilderFactory, flag: Boolean, program: HepProgram?)
  : MaterializedViewProjectAggregateRule(relBuilderFactory, flag, program) {
  /**
   * Returns a rollup aggregation function or null if we cannot roll up.
   */
  override fun getRollup(aggregation: SqlAggFunction?): SqlAggFunction? {

    val nonStandardRollup = SqlVisitor.getNonStandardRollup(aggregation)
    // A null here means no special case, so the base rule's choice applies; null from both means
    // the aggregate cannot be rolled up.
    return nonStandardRollup ?: super.getRollup(aggregation)
  }
}
