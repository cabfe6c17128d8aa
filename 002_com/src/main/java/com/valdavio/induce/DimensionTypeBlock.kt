/*
 * Fills in a LookML dimension block for one column, adding an explicit column reference only when
 * the dimension name differs from the column name, and a type only when it is not string.
 */
package com.valdavio.induce

import com.valdavio.lookml.writer.ObjectBuilder

import org.apache.calcite.rel.type.RelDataTypeField

internal class DimensionTypeBlock(
    val dimensionName: String,
    val field: RelDataTypeField,
    val inducer: ModelInducer,
    val thisObj: ObjectBuilder,
    val names: ModelInducer.Uniquifier,
    val columnDimensions: Map<*, *>,
) : Function1<ObjectBuilder, Unit> {

    override fun invoke(obj: ObjectBuilder) {
        // Example: dimension customer_id_2 for column customer_id gets sql ${TABLE}.customer_id,
        // while a matching name leaves the sql line out.
        if (dimensionName != field.name) {
            obj.code("sql", "\${TABLE}." + field.name)
        }
        val colType =
            inducer.lookmlTypeForField(
                field.type.sqlTypeName,
            )
        // String is LookML's default dimension type, so it is not written.
        if (colType != "string") {
            obj.identifier("type", colType)
        }
    }
}
