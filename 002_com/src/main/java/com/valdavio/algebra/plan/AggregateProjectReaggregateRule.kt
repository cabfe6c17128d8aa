/*
 * Rewrites an Aggregate over a Project, optionally over a Filter, into two aggregation levels. The
 * bottom level groups by the original keys plus the FLOOR or column expressions the filter tests,
 * and the top level rolls the partial results back up to the original keys. The companion's
 * rules() builds two rule instances from shared operand configs, and each onMatch hands its match
 * to apply(), which returns null whenever the shape or the aggregate calls can't be re-aggregated.
 * Inside apply, conjuncts that touch only the pulled-up expressions are moved between the two
 * aggregates and rewritten to read the bottom aggregate's output, while the other conjuncts stay
 * beneath it. The private helpers walk RexNode trees with RexShuttle visitors only to collect
 * facts, and they discard the returned trees.
 */
package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite
import org.apache.calcite.plan.RelOptRuleCall
import org.apache.calcite.plan.RelRule
import org.apache.calcite.plan.RelRule.OperandTransform
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Aggregate
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rel.core.Project
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexInputRef
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.`fun`.SqlFloorFunction
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.tools.RelBuilderFactory
import org.apache.calcite.util.ImmutableBitSet

/**
 * Re-aggregates an [Aggregate] over a [Project] (and optionally a [Filter]), pulling floor or
 * input-ref expressions referenced by the filter up above a bottom aggregate.
 */
class AggregateProjectReaggregateRule internal constructor(
    config: FilterPullUpConfig,
) : RelRule<FilterPullUpConfig>(config) {
    /**
     * Set after the first successful transform; once true, onMatch returns at once, so each rule
     * instance rewrites at most one match.
     */
    private var fired = false
    override fun onMatch(call: RelOptRuleCall) {
        if (fired) return
        val origAgg = call.rel<Aggregate>(0)
        val origProj = call.rel<Project>(1)
        // Only the filter variant's operand tree has a third rel; for the general variant
        // getOrNull yields null, so apply sees no filter.
        val filter = call.relList.getOrNull(2) as? Filter

        // A null result means the match can't be rewritten, so nothing is registered and fired
        // stays false.
        val agg = apply(
            agg = origAgg,
            project = origProj,
            filter = filter,
            call = call,
            dateRexesOnly = config.dateRexesOnly(),
        ) ?: return
        fired = true
        call.transformTo(agg)
    }

    /**
     * Config that delegates everything to [default] except the rule `description`.
     */
    open class ConfigDelegator internal constructor(
        private val default: FilterPullUpConfig,
        private val description: String,
    ) : FilterPullUpConfig by default {

        /**
         * Gives the two rules built in rules() different descriptions even though they share this
         * class and config.
         */
        override fun description(): String = description

        // Calcite's Config gives these two default bodies, which interface delegation doesn't
        // forward.
        override fun operandSupplier(): OperandTransform = default.operandSupplier()

        override fun relBuilderFactory(): RelBuilderFactory = default.relBuilderFactory()
    }

    companion object {
        /**
         * Both rules carry the same dateRexesOnly flag; the general rule can also match an
         * Aggregate over a Project over a Filter, but then it works without the filter.
         */
        fun rules(dateRexesOnly: Boolean): List<AggregateProjectReaggregateRule> {
            val filterRule = object : ConfigDelegator(
                default = AGG_PROJ_FILTER,
                description = "AggregateProjectFilterPullUpFilterAndReaggregateRule",
            ) {
                // Builds this rule with the delegator itself as config, so config.dateRexesOnly()
                // in onMatch reads the flag captured by rules().
                override fun toRule(): AggregateProjectReaggregateRule = AggregateProjectReaggregateRule(this)

                override fun dateRexesOnly(): Boolean = dateRexesOnly
            }.toRule()

            val generalRule = object : ConfigDelegator(
                default = AGG_PROJ,
                description = "AggregateProjectPullUpFilterAndReaggregateRule",
            ) {
                override fun toRule(): AggregateProjectReaggregateRule = AggregateProjectReaggregateRule(this)

                override fun dateRexesOnly(): Boolean = dateRexesOnly
            }.toRule()

            return listOf(filterRule, generalRule)
        }

        /**
         * Operand tree Aggregate, then Project, then Filter, each above with exactly one input;
         * the filter's own inputs are unconstrained.
         */
        private val AGG_PROJ_FILTER: FilterPullUpConfig =
            RelRule.Config.EMPTY
                .withOperandSupplier { b0 ->
                    b0.operand(Aggregate::class.java).oneInput { b1 ->
                        b1.operand(Project::class.java).oneInput { b2 ->
                            b2.operand(Filter::class.java).anyInputs()
                        }
                    }
                }.`as`(FilterPullUpConfig::class.java)

        private val AGG_PROJ: FilterPullUpConfig =
            RelRule.Config.EMPTY
                .withOperandSupplier { b0 ->
                    b0.operand(Aggregate::class.java).oneInput { b1 ->
                        b1.operand(Project::class.java).anyInputs()
                    }
                }.`as`(FilterPullUpConfig::class.java)

        /**
         * Calls whose partial results another aggregate can combine: COUNT is later rolled up with
         * SUM0, the others with themselves.
         */
        private val SUPPORTED_ROLLUP_AGG_CALLS: Set<SqlAggFunction> =
            setOf(
                SqlStdOperatorTable.COUNT,
                SqlStdOperatorTable.SUM0,
                SqlStdOperatorTable.MAX,
                SqlStdOperatorTable.MIN,
                SqlStdOperatorTable.SUM,
                SqlStdOperatorTable.ANY_VALUE,
            )

        /**
         * Rejects the aggregate if any call is DISTINCT, has a FILTER argument or uses a function
         * outside the set; an aggregate with no calls passes.
         */
        fun canReAgg(agg: Aggregate): Boolean =
            !agg.aggCallList.any {
                it.isDistinct || it.hasFilter() ||
                    !SUPPORTED_ROLLUP_AGG_CALLS.contains(it.aggregation)
            }

        fun apply(
            agg: Aggregate,
            project: Project,
            filter: Filter?,
            call: RelOptRuleCall,
            dateRexesOnly: Boolean,
        ): RelNode? {
            if (!canReAgg(agg)) {
                return null
            }

            // With a filter the bottom plan starts below it, and its conjuncts are re-applied
            // explicitly later; the project's field indexes stay valid since a Filter keeps its
            // input's row type.
            val bottomInput =
                filter?.input ?: project.input

            // One candidate per conjunct: for AND(>=(FLOOR($2, DAY), X), =($5, 7)) with
            // dateRexesOnly true this gives [FLOOR($2, DAY)], and with it false also $5.
            val rexesToPullUp = filter?.let { filter ->
                val conditionRex = filter.condition
                if (conditionRex is RexCall && conditionRex.op == SqlStdOperatorTable.AND) {
                    conditionRex.operands.mapNotNull { findFloorOrRef((it as? RexCall)?.operands, dateRexesOnly) }
                } else {
                    // A lone condition is inspected as a whole, so a second candidate anywhere in
                    // it gives no pull-up.
                    listOfNotNull(extractFloorOrRef(conditionRex, dateRexesOnly))
                }
            } ?: emptyList()

            // With nothing to pull up, only a non-SIMPLE group type (grouping sets) is still
            // rewritten.
            if (rexesToPullUp.isEmpty() && agg.groupType == Aggregate.Group.SIMPLE) {
                return null
            }

            val baseProjects = project.projects
            // Rexes the project already emits need no extra column. Such a rex must be grouped,
            // since the bottom group key only adds the missing ones.
            if (rexesToPullUp.any { baseProjects.contains(it) && baseProjects.indexOf(it) !in agg.groupSet }) {
                return null
            }
            val missingProjects = rexesToPullUp.filter { !baseProjects.contains(it) }

            // 1. Build the bottom aggregate with the push down of project and filter, itself already pushes `rexesToPullUp`,
            // so add extra fields from the filter_pullUp_rexes, if any, which are not already pushed.
            val builder = call.builder()
            builder.push(bottomInput)

            val toPullUpSet = rexesToPullUp.toSet()
            val operator = (filter?.condition as? RexCall)?.op
            // Conjuncts that mention a pulled-up rex and no other column are re-applied above the
            // bottom aggregate; the rest stay below it.
            val (filterToPullUp, filterAboveAgg) = when {
                filter == null -> emptyList<RexNode>() to emptyList()
                operator == SqlStdOperatorTable.AND -> {
                    (filter!!.condition as RexCall).operands.partition { containsRex(it, toPullUpSet) && refsOnlyWithin(it, toPullUpSet) }
                }
                else -> {
                    // A non-AND condition moves up as a whole or stays below as a whole.
                    listOf(filter!!.condition).partition { containsRex(it, toPullUpSet) && refsOnlyWithin(it, toPullUpSet) }
                }
            }
            // Conjuncts not moved up are applied to bottomInput before the new project, where the
            // original Filter sat.
            if (filterAboveAgg.isNotEmpty()) {
                builder.filter(filterAboveAgg)
            }

            // Appending keeps every original column at its index, so the copied call arguments
            // still point at the right inputs.
            val newBottomProject = baseProjects + missingProjects
            builder.project(newBottomProject)
            // Example: project [a, b, c], group set {0}, one missing FLOOR rex: it lands at index
            // 3, the key is {0, 3}, and the bottom aggregate emits [a, FLOOR, calls...].
            val bitSet = ImmutableBitSet.of(
                agg.groupSet.toList() +
                    missingProjects.mapIndexed { idx, _ -> idx + baseProjects.size },
            )
            val bottomAggKey = builder.groupKey(bitSet)
            val bottomAggCalls =
                agg.aggCallList.map {
                    // Arguments, filter arg and collation are kept; canReAgg has already excluded
                    // distinct and filtered calls.
                    it.copy(it.argList, it.filterArg, it.collation)
                }
            builder.aggregate(bottomAggKey, bottomAggCalls)

            // 2. Build the filter and top aggregate
            val rexesRemappedToIndexes = rexesToPullUp.associateWith { bitSet.indexOf(newBottomProject.indexOf(it)) }
            // Only group columns are looked up later; a non-grouped column maps to -1 because
            // indexOf returns -1 for a clear bit.
            val projectIndexesRemapped = (project.projects)
                .mapIndexed { idx, rex -> idx to bitSet.indexOf(newBottomProject.indexOf(rex)) }
                .toMap()
            if (filterToPullUp.isNotEmpty()) {
                // Each pulled-up rex becomes a ref to its bottom output field, e.g. >=(FLOOR($2,
                // DAY), X) becomes >=($1, X); refsOnlyWithin ensured no other input refs remain.
                val filterRexes = filterToPullUp.map { filterRex ->
                    filterRex.accept(object : RexShuttle() {
                        override fun visitCall(call: RexCall): RexNode =
                            if (rexesToPullUp.contains(call)) {
                                val newIdx = rexesRemappedToIndexes.getValue(call)
                                builder.rexBuilder.makeInputRef(call.type, newIdx)
                            } else {
                                // Other calls are descended into, so pulled-up rexes nested deeper
                                // are still replaced.
                                super.visitCall(call)
                            }

                        override fun visitInputRef(inputRef: RexInputRef): RexNode =
                            if (rexesToPullUp.contains(inputRef)) {
                                val newIdx = rexesRemappedToIndexes.getValue(inputRef)
                                builder.rexBuilder.makeInputRef(inputRef.type, newIdx)
                            } else {
                                super.visitInputRef(inputRef)
                            }
                    })
                }
                builder.filter(filterRexes)
            }

            // Missing columns sit after all base indexes, so each original group column keeps
            // ordinals 0 to groupCount-1 in the bottom output, in agg.groupSet's order.
            val groupFields = agg.groupSet.map { builder.field(projectIndexesRemapped.getValue(it)) }
            // Bottom calls follow all its group fields, the original ones plus one per missing
            // rex; in the example the first call is field 2.
            val aggFields = agg.aggCallList.mapIndexed { index, aggCall ->
                builder.rexBuilder.makeInputRef(aggCall.type, agg.groupCount + missingProjects.size + index)
            }
            // The top project drops the pulled-up columns, leaving group fields then call results
            // in the original aggregate's order.
            val topProject = builder.project(groupFields + aggFields).build()
            // build() pops the node off the builder stack, so it is pushed back before the top
            // aggregate is stacked on it.
            builder.push(topProject)

            // In the top project the group columns sit at the same positions as in the bottom
            // output, so the same map rebuilds the original key and each grouping set.
            val defaultKey = ImmutableBitSet.of(agg.groupSet.map { projectIndexesRemapped.getValue(it) })
            val newKey =
                if (agg.groupSets.size > 1) {
                    builder.groupKey(
                        defaultKey,
                        agg.groupSets.map { ImmutableBitSet.of(it.map { i -> projectIndexesRemapped.getValue(i) }) },
                    )
                } else {
                    builder.groupKey(defaultKey)
                }

            // The top project's last fields are the bottom call results, one per original call, in
            // order.
            val topAgg = builder.fields().takeLast(agg.aggCallList.size).mapIndexed { index, rex ->
                val aggCall = agg.aggCallList[index]
                // Partial counts must be added, not counted again: bottom counts 3 and 4 roll up
                // to 7.
                val outAggFunction = if (aggCall.aggregation == SqlStdOperatorTable.COUNT) {
                    SqlStdOperatorTable.SUM0
                } else {
                    aggCall.aggregation
                }

                // Keeps the original call name so the output field names stay the same.
                builder.aggregateCall(outAggFunction, rex).`as`(aggCall.name)
            }

            builder.aggregate(newKey, topAgg)

            return builder.build()
        }

        /**
         * Returns the single two-operand FLOOR call, Calcite.FIRST call or input ref found in rex,
         * or null when there is none or more than one; refs count only when dateRexesOnly is
         * false.
         */
        private fun extractFloorOrRef(
            rex: RexNode,
            dateRexesOnly: Boolean,
        ): RexNode? {
            var multipleRefs = false
            var result: RexNode? = null
            rex.accept(
                object : RexShuttle() {
                    override fun visitCall(call: RexCall): RexNode {
                        // A matched call is returned without visiting its operands, so the $0
                        // inside FLOOR($0, DAY) is not a second candidate.
                        if ((call.op is SqlFloorFunction && call.operands.size == 2) || (call.op == Calcite.FIRST && !dateRexesOnly)) {
                            if (result != null) {
                                multipleRefs = true
                            } else {
                                result = call
                            }
                            return call
                        }

                        return super.visitCall(call)
                    }

                    override fun visitInputRef(inputRef: RexInputRef): RexNode {
                        // With dateRexesOnly, refs are never candidates, but traversal still
                        // continues below them.
                        if (!dateRexesOnly) {
                            if (result != null) {
                                multipleRefs = true
                            } else {
                                result = inputRef
                            }
                        }
                        return super.visitInputRef(inputRef)
                    }
                },
            )

            // Example: with dateRexesOnly false, +($0, $1) sees two refs and yields null.
            return if (multipleRefs) {
                null
            } else {
                result
            }
        }

        /**
         * Returns a candidate only if exactly one direct operand of a conjunct holds one;
         * =(FLOOR($0, DAY), FLOOR($1, DAY)) gives null, as does a null list for a conjunct that
         * isn't a call.
         */
        private fun findFloorOrRef(
            expressionOperands: List<RexNode>?,
            dateRexesOnly: Boolean,
        ): RexNode? {
            var floorRex: RexNode? = null
            expressionOperands?.forEach {
                val extractedFloorOrRef = extractFloorOrRef(it, dateRexesOnly)
                if (extractedFloorOrRef != null) {
                    if (floorRex != null) {
                        // more than one, ignore
                        return null
                    }
                    floorRex = extractedFloorOrRef
                }
            }
            return floorRex
        }

        /**
         * Walks the whole tree, including inside matched calls, and reports whether any call or
         * input ref equals a target by value.
         */
        private fun containsRex(srcRex: RexNode, targetRexs: Set<RexNode>): Boolean {
            var found = false

            srcRex.accept(object : RexShuttle() {
                override fun visitCall(call: RexCall): RexNode {
                    if (targetRexs.contains(call)) {
                        found = true
                    }
                    return super.visitCall(call)
                }

                override fun visitInputRef(inputRef: RexInputRef): RexNode {
                    if (targetRexs.contains(inputRef)) {
                        found = true
                    }
                    return super.visitInputRef(inputRef)
                }
            })

            return found
        }

        /**
         * True if every input ref in srcRex lies inside a member of targetRexs.
         */
        private fun refsOnlyWithin(srcRex: RexNode, targetRexs: Set<RexNode>): Boolean {
            var outside = false

            srcRex.accept(object : RexShuttle() {
                // Stopping at a target call hides the refs inside it, so FLOOR($0, DAY) counts as
                // within, while a bare $0 beside it does not unless $0 is itself a target.
                override fun visitCall(call: RexCall): RexNode =
                    if (targetRexs.contains(call)) call else super.visitCall(call)

                override fun visitInputRef(inputRef: RexInputRef): RexNode {
                    if (!targetRexs.contains(inputRef)) {
                        outside = true
                    }
                    return inputRef
                }
            })

            // An expression with no input refs, such as only literals, passes.
            return !outside
        }
    }
}
