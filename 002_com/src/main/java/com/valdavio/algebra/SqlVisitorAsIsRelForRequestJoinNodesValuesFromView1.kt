/*
 * Builds a zero-row relation whose columns mirror a view's fields and aliases it with the view's
 * name, so the view can act as a typed input without data.
 */
package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.tools.RelBuilder

internal class SqlVisitorAsIsRelForRequestJoinNodesValuesFromView1(
    private val relBuilder: RelBuilder,
    private val anyType: RelDataType,
) : (LookmlObjectTypes.View) -> RelBuilder {

    override fun invoke(view: LookmlObjectTypes.View): RelBuilder {
        val rowType = relBuilder.typeFactory.builder().apply {
            view.fields.forEach { field ->
                val fieldName = field.timeGroup ?: field.name
                // NUMBER fields become nullable FLOAT columns, and every other field type takes
                // the supplied anyType.
                val type = when (field.type) {
                    LookmlObjectTypes.Type.NUMBER -> Calcite.createNullableType(SqlTypeName.FLOAT, relBuilder.typeFactory)
                    else -> anyType
                }
                // Only the first field with a given column name is kept, so two fields sharing
                // timeGroup "created" give one column, typed by the first of them.
                if (!this.nameExists(fieldName)) {
                    add(fieldName, type)
                }
            }
        }.build()
        // Pushes an empty VALUES relation with this row type.
        relBuilder.values(rowType)
        return relBuilder.`as`(view.name)
    }
}
