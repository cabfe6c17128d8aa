/*
 * Splits rollupable LookML measures into component columns that can be re-aggregated, and later
 * rebuilds each measure from those columns as a Calcite RexNode. rollupAgg and deRollup must agree
 * on column names, which both derive from the measure's selectAs plus "__sum", "__count" or
 * "__hll". isRollupable is meant to be checked first, because rollupAgg and deRollup throw
 * AssertionError for EXPRESSION measures whose parse does not name LookML measures, and
 * InvalidField for unsupported aggregate types. EXPRESSION measures are parsed through FieldMap,
 * and the measures they reference are handled recursively.
 */
package com.valdavio.algebra

import com.valdavio.algebra.FieldMap.CannotParseToRel
import com.valdavio.algebra.FieldMap.LookerSqlParseResult
import com.valdavio.algebra.SqlVisitor.InvalidField
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.EXPRESSION
import com.valdavio.lookml_common.LookmlObjectTypes.AggregateType.ROLLUPABLE_COUNT_DISTINCT
import com.valdavio.lookml_common.LookmlObjectTypes.FieldInPlace
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.tools.RelBuilder

object RollupableAggs {
    // Splits an aggregate measure into component fields that can be re-aggregated
    // (e.g. an average into a sum and a count); deRollup combines them back.
    fun rollupAgg(
        aggFieldInPlace: FieldInPlace,
        fieldSql: FieldMap,
    ): List<FieldInPlace> =
        when (aggFieldInPlace.lookmlField.aggregateType) {
            // AVERAGE becomes a SUM field and a COUNT field; for a measure with selectAs "x" the
            // aliases are "x__sum" and "x__count", which deRollup later divides.
            AggregateType.AVERAGE -> {
                listOf(
                    aggFieldInPlace.copy(
                        lookmlField =
                            aggFieldInPlace.lookmlField.copy(
                                name = "${aggFieldInPlace.lookmlField.name}__sum",
                                aggregateType = AggregateType.SUM,
                            ),
                        explicitAlias = selectAsForAvgNum(aggFieldInPlace),
                    ),
                    aggFieldInPlace.copy(
                        lookmlField =
                            aggFieldInPlace.lookmlField.copy(
                                name = "${aggFieldInPlace.lookmlField.name}__count",
                                aggregateType = AggregateType.COUNT,
                            ),
                        explicitAlias = selectAsForAvgDenom(aggFieldInPlace),
                    ),
                )
            }
            // AVERAGE_DISTINCT is returned unchanged as a single field.
            AggregateType.AVERAGE_DISTINCT -> listOf(aggFieldInPlace)
            AggregateType.COUNT_DISTINCT -> {
                // COUNT_DISTINCT keeps the original field and adds a ROLLUPABLE_COUNT_DISTINCT
                // companion aliased selectAs plus "__hll", so it yields two fields.
                arrayOf(
                    aggFieldInPlace,
                    aggFieldInPlace.copy(
                        lookmlField =
                            aggFieldInPlace.lookmlField.copy(
                                name = "${aggFieldInPlace.lookmlField.name}__hll",
                                aggregateType = ROLLUPABLE_COUNT_DISTINCT,
                            ),
                        explicitAlias = "${aggFieldInPlace.selectAs}__hll",
                    ),
                ).toList()
            }
            EXPRESSION -> {
                val parseResult = fieldSql.parseLookerMeasureFieldSql(aggFieldInPlace)
                // A referenced measure that is itself rollupable is split recursively, so an
                // expression over an average contributes that average's sum and count fields
                // instead of the average.
                fun handleAggComponent(fieldNameOfAgg: String): List<FieldInPlace> {
                    val aggPos = fieldSql.lookupField(fieldNameOfAgg)
                    return if (aggPos.isRollupableAgg) {
                        rollupAgg(aggPos, fieldSql)
                    } else {
                        listOf(aggPos)
                    }
                }

                // These two conditions mirror the checks in isRollupable: a single aggregate needs
                // a LookML field name, and an aggregate expression needs every component to have
                // one.
                if (parseResult is LookerSqlParseResult.Agg && parseResult.lookerFieldName != null) {
                    handleAggComponent(parseResult.lookerFieldName)
                } else if (parseResult is LookerSqlParseResult.AggExpression &&
                    parseResult.aggsAndNames.all { (_, agg) -> agg.lookerFieldName != null }
                ) {
                    // The non-null assertion holds because the condition above has just checked
                    // every name.
                    parseResult.aggsAndNames.flatMap { (_, agg) -> handleAggComponent(agg.lookerFieldName!!) }
                } else {
                    throw AssertionError(
                        "should not call with EXPRESSION that references non-LookML measures, " +
                            "should check with isRollupable",
                    )
                }
            }
            else -> throw InvalidField(aggFieldInPlace.lookmlField.name)
        }

    fun isRollupable(
        aggFieldInPlace: FieldInPlace,
        fieldSql: FieldMap,
    ): Boolean {
        // Fields that are not rollupable are rejected before any parsing.
        if (!aggFieldInPlace.isRollupableAgg) return false
        return when (aggFieldInPlace.lookmlField.aggregateType) {
            EXPRESSION -> {
                val parseResult =
                    try {
                        // A measure whose SQL cannot be parsed to a relation counts as not
                        // rollupable rather than raising an error.
                        fieldSql.parseLookerMeasureFieldSql(aggFieldInPlace)
                    } catch (rel: CannotParseToRel) {
                        return false
                    }
                when (parseResult) {
                    is LookerSqlParseResult.Agg -> {
                        parseResult.lookerFieldName != null
                    }
                    is LookerSqlParseResult.AggExpression -> {
                        parseResult.aggsAndNames.all { (_, agg) -> agg.lookerFieldName != null }
                    }
                    else -> {
                        // Any other parse result shape is treated as not rollupable.
                        false
                    }
                }
            }
            else -> true
        }
    }

    /**
     * The count comes from actually running rollupAgg, so EXPRESSION measures are parsed and
     * recursed; AVERAGE and COUNT_DISTINCT each give 2, and AVERAGE_DISTINCT gives 1.
     */
    fun numFieldsCreatedForRollup(
        aggFieldInPlace: FieldInPlace,
        fieldSql: FieldMap,
    ): Int = rollupAgg(aggFieldInPlace, fieldSql).size

    /**
     * rollupAgg and deRollup both use these alias helpers, so the aliases written at rollup are
     * the ones looked up when the measure is rebuilt.
     */
    private fun selectAsForAvgNum(aggFieldInPlace: FieldInPlace) = "${aggFieldInPlace.selectAs}__sum"

    private fun selectAsForAvgDenom(aggFieldInPlace: FieldInPlace) = "${aggFieldInPlace.selectAs}__count"

    fun deRollup(
        aggFieldInPlace: FieldInPlace,
        relBuilder: RelBuilder,
        fieldSql: FieldMap,
        alias: Boolean = true,
    ): RexNode =
        when (aggFieldInPlace.lookmlField.aggregateType) {
            AggregateType.AVERAGE -> {
                val num = relBuilder.field(selectAsForAvgNum(aggFieldInPlace))
                val denom = relBuilder.field(selectAsForAvgDenom(aggFieldInPlace))
                val division = relBuilder.call(SqlStdOperatorTable.DIVIDE, num, denom)
                // Builds CASE WHEN count = 0 THEN NULL ELSE sum / count; for example, sum 10 with
                // count 4 gives 2.5, while count 0 gives null instead of a division by zero.
                val protectedDivision =
                    relBuilder.call(
                        SqlStdOperatorTable.CASE,
                        relBuilder.call(SqlStdOperatorTable.EQUALS, denom, relBuilder.literal(0)),
                        relBuilder.literal(null),
                        division,
                    )
                // When alias is true, the rebuilt average is named with the measure's selectAs.
                if (alias) relBuilder.alias(protectedDivision, aggFieldInPlace.selectAs) else protectedDivision
            }

            AggregateType.AVERAGE_DISTINCT -> {
                // The original column is kept by rollupAgg, so it is read back under its selectAs.
                relBuilder.field(aggFieldInPlace.selectAs)
            }

            AggregateType.COUNT_DISTINCT -> {
                relBuilder.field(aggFieldInPlace.selectAs)
            }
            EXPRESSION -> {
                val parseResult = fieldSql.parseLookerMeasureFieldSql(aggFieldInPlace)
                // Returns a rebuilt node only when the referenced measure is itself rollupable,
                // calling deRollup with its default alias; a null result means the column is used
                // as it stands.
                fun deRollupIfAvg(agg: LookerSqlParseResult.Agg): RexNode? {
                    if (agg.lookerFieldName == null) return null
                    val refAggFieldPos = fieldSql.lookupField(agg.lookerFieldName)
                    if (refAggFieldPos.isRollupableAgg) {
                        return deRollup(refAggFieldPos, relBuilder, fieldSql)
                    }
                    return null
                }

                if (parseResult is LookerSqlParseResult.Agg) {
                    // If there is nothing to rebuild, the measure's own column is read back under
                    // its selectAs.
                    deRollupIfAvg(parseResult) ?: relBuilder.field(aggFieldInPlace.selectAs)
                } else if (parseResult is LookerSqlParseResult.AggExpression) {
                    val avgs = parseResult.aggsAndNames.mapNotNull { (_, agg) -> deRollupIfAvg(agg) }
                    if (avgs.isNotEmpty()) {
                        // Adds a projection that keeps every existing field and appends the
                        // rebuilt components, so the template below can resolve against them.
                        relBuilder.project(relBuilder.fields() + avgs)
                    }
                    // The template is resolved against the builder's current top relation, which
                    // includes the projection if one was added.
                    parseResult.rexTemplate.resolve(relBuilder)
                } else {
                    throw AssertionError("Should not call deRollup with nonstandard expression measure, should check with isRollupable")
                }
            }
            else -> throw InvalidField(aggFieldInPlace.lookmlField.name)
        }
}
