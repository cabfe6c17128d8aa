/*
 * Rewrites a Filter's condition in two passes. DateFilterLHSConverterShuttle converts rollup-able
 * date expressions. If it converted a raw date, FilterRHSConverterShuttle then reconverts the rest
 * of the condition against that date. normalize returns a new filter over the same input when the
 * condition changed, and the original filter otherwise.
 */
package com.valdavio.algebra.plan

import com.valdavio.dialects.HTDialect
import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.core.Filter
import org.apache.calcite.rex.RexNode
import org.apache.calcite.tools.RelBuilder

class FilterNormalizer(
    val aFilter: Filter,
    val relBuilder: RelBuilder,
    val htDialect: HTDialect,
) {
    /**
     * Set to true only when normalize builds a new filter. It is never reset.
     */
    var filterWorkDone = false

    fun normalize(convertLookeryDates: Boolean): RelNode {
        val originalRexes = mutableListOf(aFilter.condition)
        val preparedRexes = transformRexes(originalRexes, relBuilder, convertLookeryDates)
        // An untouched condition yields an equal list, so the original node is returned and
        // filterWorkDone stays false.
        return if (preparedRexes != originalRexes) {
            filterWorkDone = true
            relBuilder.push(aFilter.input)
            relBuilder.filter(preparedRexes)
            relBuilder.build()
        } else {
            aFilter
        }
    }

    private fun transformRexes(
        filterRexes: List<RexNode>,
        relBuilder: RelBuilder,
        convertLookeryDates: Boolean,
    ): List<RexNode> {
        return filterRexes.map { filterRex ->
            val dateFilterLHSConverterShuttle =
                DateFilterLHSConverterShuttle(relBuilder, htDialect, convertLookeryDates)
            // A fresh shuttle is created for each condition, so convertedRawDate never carries
            // over from one condition to another.
            val preparedRex = filterRex.accept(dateFilterLHSConverterShuttle)

            // Only the last raw date converted in this subtree is used to reconvert it
            dateFilterLHSConverterShuttle.convertedRawDate?.let { rawDate ->
                preparedRex.accept(FilterRHSConverterShuttle(rawDate, relBuilder))
            } ?: preparedRex
        }
    }
}
