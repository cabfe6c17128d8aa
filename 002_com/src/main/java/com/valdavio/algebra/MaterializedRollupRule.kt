/*
 * Aggregate rewrite for materialized views that takes a rollup function from
 * SqlVisitor.getNonStandardRollup and uses the inherited rollup only when that returns null.
 */
package com.valdavio.algebra

import org.apache.calcite.plan.hep.HepProgram
import org.apache.calcite.rel.rules.materialize.MaterializedViewOnlyAggregateRule
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.tools.RelBuilderFactory

class MaterializedRollupRule(
    private val dialectName: String,
    private val skipUnionForBqDatatypeBug: Boolean,
    relBuilderFactory: RelBuilderFactory,
    flag: Boolean,
    program: HepProgram,
) : MaterializedViewOnlyAggregateRule(relBuilderFactory, flag, program) {
    override fun getRollup(aggregation: SqlAggFunction?): SqlAggFunction? {
        // A null aggregation is passed on to both lookups unchanged.
        return SqlVisitor.getNonStandardRollup(aggregation) ?: super.getRollup(aggregation)
    }
}
