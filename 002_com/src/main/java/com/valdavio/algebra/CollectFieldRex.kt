/*
 * Replaces each variable reference with a numbered placeholder in the SQL text and records the
 * matching typed expression.
 */
package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import com.valdavio.lookml_common.LookmlObjectTypes.Type
import org.apache.calcite.rex.RexNode
import org.apache.calcite.sql.type.SqlTypeName

class CollectFieldRex(
    private val fieldMap: FieldMap,
    private val substitutedRefSql: StringBuilder,
    private val fieldRexesReferenced: MutableList<RexNode>
) : (String, ReferenceType?) -> Unit {
    override fun invoke(variable: String, refType: ReferenceType?) {
        // The index is the list size before adding, so with two expressions already collected the
        // text gets ${2} and the new one lands at index 2.
        val ind = fieldRexesReferenced.size
        substitutedRefSql.append("\${${ind}}")
        val inPlace = fieldMap.lookupField(variable)
        // A null or FILTER reference to a DATE field whose filter type is TIMESTAMP becomes
        // DATETIME, and anything else keeps refType.
        val specializedRefType = if (refType == null || refType == ReferenceType.FILTER) {
            if (inPlace.lookmlField.type == Type.DATE) {
                val dateType = inPlace.lookmlField.dateType
                if (dateType?.sqlFilterType == SqlTypeName.TIMESTAMP) {
                    ReferenceType.DATETIME
                } else refType
            } else refType
        } else refType
        val usageContext = when (refType) {
            ReferenceType.FILTER -> UsageContext.FILTER
            else -> UsageContext.REFERENCE
        }
        fieldRexesReferenced.add(fieldMap.fieldPosToTypedRex(inPlace, usageContext, specializedRefType))
    }
}
