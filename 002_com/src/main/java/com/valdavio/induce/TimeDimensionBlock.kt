/*
 * Fills a LookML time dimension group for a temporal column, which is always referenced as
 * ${TABLE} plus the column name. A datatype is added only when the resolving strategy returns one
 * for the column. The timeframes list always starts with raw and then depends on the SQL type.
 * TIME adds time, DATE adds date through year, and TIMESTAMP adds both. Any other type throws
 * AssertionError, so callers must pass only TIME, DATE or TIMESTAMP columns.
 */
package com.valdavio.induce

import com.valdavio.lookml.writer.ObjectBuilder

import org.apache.calcite.rel.type.RelDataTypeField
import org.apache.calcite.sql.type.SqlTypeName

internal class TimeDimensionBlock(
    val field: RelDataTypeField,
    val dialectResolver: ResolvingStrategy,
    val thisObj: ObjectBuilder,
    val names: ModelInducer.Uniquifier,
    val columnDimensions: Map<*, *>,
) : Function1<ObjectBuilder, Unit> {

    override fun invoke(obj: ObjectBuilder) {
        obj.code("sql", "\${TABLE}." + field.name)
        obj.identifier("type", "time")

        val dt = dialectResolver.dimensionRequiredDataType(field.name)
        if (dt != null) {
            obj.identifier("datatype", dt.lookml())
        }
        // The list is opened here, and each accepted type branch closes it after adding its
        // timeframes.
        val tfList = obj.listOpen("timeframes").identifier("raw")

        // Example: a DATE column yields raw, date, week, month, quarter and year, with no time
        // frame because a date has no time of day.
        when (field.type.sqlTypeName) {
            SqlTypeName.TIME -> {
                tfList.identifier("time")
                tfList.close()
            }
            SqlTypeName.TIMESTAMP -> {
                tfList
                    .identifier("time")
                    .identifier("date")
                    .identifier("week")
                    .identifier("month")
                    .identifier("quarter")
                    .identifier("year")
                tfList.close()
            }
            SqlTypeName.DATE -> {
                tfList
                    .identifier("date")
                    .identifier("week")
                    .identifier("month")
                    .identifier("quarter")
                    .identifier("year")
                tfList.close()
            }
            else -> throw AssertionError("Unexpected sqlType: ${field.type.sqlTypeName}")
        }
    }
}
