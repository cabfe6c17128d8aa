/*
 * Builds, as a callable, an array aggregate over one expression in which rows whose grouping
 * column does not match the requested grouping id contribute null instead of their value. When the
 * dimensionalized measure defines a sort, a second argument holding the sort column is added under
 * the same filter, and the sort's direction sets the aggregate's descending flag. Its function
 * type matches the makeArrayAgg parameter of DimensionalizedReAggregateTemplate.
 */
package com.valdavio.algebra

import com.valdavio.algebra.Aggregators.GroupingSetsReAggregator
import com.valdavio.algebra.Calcite.ArrayAgg
import com.valdavio.algebra.Calcite.UNTYPED_AS_IS
import com.valdavio.lookml_common.LookmlObjectTypes.DimensionalizedMeasure
import com.valdavio.lookml_common.LookmlObjectTypes.Direction
import com.valdavio.lookml_common.LookmlObjectTypes.FieldInPlace
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.CASE
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable.EQUALS
import org.apache.calcite.tools.RelBuilder

/**
 * Builds an array_agg() aggregate over the values of one grouping id, optionally ordered by the measure's sort field
 */
internal class ArrayAggBuilder(
    private val relBuilder: RelBuilder,
    private val aggFieldInPlace: FieldInPlace,
    private val dimMeasureDef: DimensionalizedMeasure,
    private val fieldSql: FieldMap,
) : (String, RexNode, Int) -> RelBuilder.AggCall {
    override fun invoke(
        nameForAgg: String,
        rexToAgg: RexNode,
        outerGroupingId: Int,
    ) = run {
        // The grouping column is compared with the outer grouping id shifted left one bit, so an
        // outerGroupingId of 3 matches only rows whose grouping value is 6.
        val lookForGroupingId: Int = outerGroupingId shl 1
        // this filter confines the values in the calculation to those which are references to the group we're interested in
        // if not nulled out, values from other grouping_ids could contaminate the result
        val groupingRex =
            relBuilder.field(
                GroupingSetsReAggregator.groupingNameForAgg(aggFieldInPlace),
            )
        val groupingFilterRex =
            relBuilder.call(
                EQUALS,
                groupingRex,
                relBuilder.literal(lookForGroupingId),
            )
        // Non-matching rows are kept but yield null, so only matching rows put a real value into
        // the array.
        val filteredRexToAgg =
            relBuilder.call(CASE, groupingFilterRex, rexToAgg, relBuilder.literal(null))
        val args = mutableListOf(filteredRexToAgg)
        // Stays false when there is no sort or the sort is not DESC; it only reaches the aggregate
        // through ArrayAgg.
        var desc = false
        if (dimMeasureDef.sort != null) {
            if (dimMeasureDef.sort.direction == Direction.DESC) {
                desc = true
            }
            // Resolved by what the sort refers to: the dimension uses the name the re-aggregator
            // gives it, the measure uses the aggregated field's own alias, and any other field is
            // looked up in fieldSql.
            val sortName =
                if (dimMeasureDef.sort.field == dimMeasureDef.dimension) {
                    GroupingSetsReAggregator.nameForDimensionInDimMeas(fieldSql, aggFieldInPlace)
                } else if (dimMeasureDef.sort.field == dimMeasureDef.measure) {
                    aggFieldInPlace.selectAs
                } else {
                    fieldSql.lookupField(dimMeasureDef.sort.field).selectAs
                }
            val sortRex = relBuilder.call(UNTYPED_AS_IS, relBuilder.field(sortName))
            // The sort value gets the same grouping filter, so the value and sort arguments are
            // null on the same rows.
            val filteredRexToSort =
                relBuilder.call(CASE, groupingFilterRex, sortRex, relBuilder.literal(null))
            args += filteredRexToSort
        }
        // args has one element without a sort and two with one, the filtered value always first.
        fieldSql.toAggCall(
            ArrayAgg(desc, true, fieldSql.htDialect),
            false,
            nameForAgg,
            args,
        )
    }
}
