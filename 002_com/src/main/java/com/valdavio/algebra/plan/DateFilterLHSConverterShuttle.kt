package com.valdavio.algebra.plan

import com.valdavio.algebra.Calcite
import com.valdavio.dialects.HTDialect
import org.apache.calcite.rex.RexCall
import org.apache.calcite.rex.RexNode
import org.apache.calcite.rex.RexShuttle
import org.apache.calcite.sql.SqlOperator
import org.apache.calcite.tools.RelBuilder

/**
 * This, and [FilterRHSConverterShuttle], together rewrite rollup-able date
 * expressions in a filter condition. When a raw date is converted here, the
 * rest of the expression is reconverted by [FilterRHSConverterShuttle].
 */
class DateFilterLHSConverterShuttle internal constructor(
    private val relBuilder: RelBuilder,
    private val htDialect: HTDialect,
    private val convertLookeryDates: Boolean,
) :
    RexShuttle() {
    /**
     * Any rawDate used to convert the filter is entered here.
     * After the filterLHS, the filterRHS must also be reconverted based on this value.
     */
    var convertedRawDate: RexNode? = null

    /**
     * Calls this shuttle converts are returned without visiting their operands. Only other calls
     * are descended into.
     */
    override fun visitCall(call: RexCall): RexNode {
        fun convertionMightBeRollupOpportunity(op: SqlOperator): Boolean = op is Calcite.DateOperatorWithRollupability &&
                op.canRollup(convertLookeryDates) &&
                !Calcite.DateOperatorWithRollupability.alreadyRolledUp(call)
        val op = call.op
        // a "rawDate" here means a timestamp (not at the granularity that is, generally, preferred; but, the "random bucket")
        return if (op is Calcite.RollupAbleRawDate) {
            // If truncation yields null, the raw date call is kept as is and convertedRawDate
            // stays unchanged.
            op.truncatedDateForLowerProject(relBuilder, call.operands, htDialect, convertLookeryDates)?.let {
                // A later raw date in the same condition overwrites this one.
                convertedRawDate = it
                it
            } ?: call
        } else if (convertionMightBeRollupOpportunity(op)) {
            // The local predicate has already checked this type. The smart cast does not cross the
            // local function, so the cast is written out.
            val rollupability = op as Calcite.DateOperatorWithRollupability
            // parent of the date truncation (which is excluded)
            val subselect = rollupability.rollupableSubselect(relBuilder, call.operands.first())
            // When filterTransformedValue is set, the operator is kept with the subselect as its
            // only operand. Otherwise the subselect replaces the whole call.
            if (op.dateType.filterTransformedValue) {
                call.clone(call.type, listOf(subselect))
            } else {
                subselect
            }
        } else {
            super.visitCall(call)
        }
    }
}
