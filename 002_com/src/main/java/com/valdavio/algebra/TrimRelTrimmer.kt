/*
 * Field trimmer that accepts SqlVisitor.AsIsRel nodes and hands them to the inherited trimming
 * logic.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.RelNode
import org.apache.calcite.rel.type.RelDataTypeField
import org.apache.calcite.sql.validate.SqlValidator
import org.apache.calcite.sql2rel.RelFieldTrimmer
import org.apache.calcite.tools.RelBuilder
import org.apache.calcite.util.ImmutableBitSet

class TrimRelTrimmer(
    private val relBuilder: RelBuilder,
    validator: SqlValidator?,
    trimBuilder: RelBuilder?,
) : RelFieldTrimmer(validator, trimBuilder) {
    // Trims an AsIsRel the same way as any other relational node.
    protected fun trimFields(
        asIs: SqlVisitor.AsIsRel,
        fieldsUsed: ImmutableBitSet?,
        extraFields: MutableSet<RelDataTypeField>?,
    ): TrimResult {
        // Casting to RelNode selects the inherited RelNode overload instead of calling this method
        // again.
        return this.trimFields(asIs as RelNode, fieldsUsed, extraFields)
    }
}
