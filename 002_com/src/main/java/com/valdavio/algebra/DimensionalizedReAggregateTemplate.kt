/*
 * Turns a column name into a template for the dialect's to-JSON call. When the dimensionalized
 * measure sets a limit, the column is first wrapped in an array slice, and the slice's start index
 * depends on the dialect.
 */
package com.valdavio.algebra

import com.valdavio.algebra.Aggregators.BaseAggregator
import com.valdavio.algebra.Calcite.ArraySlice
import com.valdavio.algebra.Calcite.RexCallTemplate
import com.valdavio.lookml_common.LookmlObjectTypes.DimensionalizedMeasure
import com.valdavio.lookml_common.LookmlObjectTypes.FieldInPlace
import org.apache.calcite.rex.RexNode
import org.apache.calcite.tools.RelBuilder

/**
 * Wraps a column in a to-JSON call, slicing it down to the measure's limit first when one is set
 */
internal class DimensionalizedReAggregateTemplate(
    private val relBuilder: RelBuilder,
    private val fieldSql: FieldMap,
    private val aggFieldInPlace: FieldInPlace,
    private val makeArrayAgg: (nameForAgg: String, rexToAgg: RexNode, outerGroupingId: Int) -> RelBuilder.AggCall,
    private val allAggs: List<*>,
    private val dimMeasureDef: DimensionalizedMeasure,
    private val mainGroupingCall: RexCallTemplate,
    private val allCaseArgs: MutableList<Any>,
) : (String) -> RexCallTemplate {
    override fun invoke(colName: String) =
        RexCallTemplate.makeCall(
            BaseAggregator.toJsonOp(fieldSql.htDialect),
            colName.let {
                if (dimMeasureDef.limit != null) {
                    // The dialect names presto, prestosql and trino give 1 and every other dialect
                    // gives 0. For example, a limit of 5 on trino gives slice arguments (column,
                    // 1, 5).
                    val startIndex =
                        when (fieldSql.htDialect.dialectName()) {
                            "presto",
                            "prestosql",
                            "trino",
                            -> 1
                            else -> 0
                        }
                    // The arguments are the column, then the start index and the limit, both built
                    // as relBuilder literals.
                    RexCallTemplate.makeCall(
                        ArraySlice(fieldSql.htDialect),
                        it,
                        relBuilder.literal(startIndex),
                        relBuilder.literal(dimMeasureDef.limit),
                    )
                } else {
                    // Without a limit, the column goes into the to-JSON call as is.
                    it
                }
            },
        )
}
