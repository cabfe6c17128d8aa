/*
 * Builds an expression for a referenced field once a RelBuilder is supplied, then converts it to
 * the type that the LookML field and reference type call for.
 */
package com.valdavio.algebra

import com.valdavio.algebra.FieldMap.LookerSqlParseResult
import com.valdavio.algebra.FieldMap.LookerSqlParseVisitor
import com.valdavio.lookml_common.LookmlObjectTypes.FieldInPlace
import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import org.apache.calcite.rex.RexNode
import org.apache.calcite.tools.RelBuilder

internal class AdaptFieldRexFunction(
    private val visitor: LookerSqlParseVisitor,
    private val aggResult: LookerSqlParseResult,
    private val fieldName: String,
    private val fieldPos: FieldInPlace,
    private val referenceType: ReferenceType
) : (RelBuilder) -> RexNode {
    override fun invoke(relBuilder: RelBuilder): RexNode {
        // Aggregate results resolve their own template against the builder, and every other result
        // is read as a plain field by name.
        val rexToAdapt = if (aggResult is LookerSqlParseResult.AggExpression) {
            aggResult.rexTemplate.resolve(relBuilder)
        } else {
            relBuilder.field(fieldName)
        }
        return visitor.fieldMap.adaptType(rexToAdapt, fieldPos.lookmlField, UsageContext.REFERENCE, referenceType)
    }
}
