/*
 * Hands out a nullable TIMESTAMP type created by the supplied factory; being an object, it keeps
 * no state between calls.
 */
package com.valdavio.algebra

import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.rel.type.RelDataTypeFactory
import org.apache.calcite.rel.type.RelProtoDataType
import org.apache.calcite.sql.type.SqlTypeName

internal object CalciteEpochToTimestampType : RelProtoDataType {
    override fun apply(typeFactory: RelDataTypeFactory): RelDataType {
        val relDataType = typeFactory.createSqlType (SqlTypeName.TIMESTAMP)
        // Wrapping the type with nullability true lets it hold NULL rather than only non-null
        // timestamps.
        return typeFactory.createTypeWithNullability(relDataType, true)
    }

}
