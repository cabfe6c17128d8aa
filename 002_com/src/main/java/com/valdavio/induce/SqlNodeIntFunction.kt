/*
 * Maps a column index of a table to a SQL identifier node. A column with a dimension becomes its
 * Looker field reference, and any other column becomes a raw ${TABLE} column reference.
 */
package com.valdavio.induce

import java.util.function.IntFunction

import org.apache.calcite.sql.SqlNode

internal class SqlNodeIntFunction(
    val writer: ModelInducer.TableSqlWriter,
) : IntFunction<SqlNode> {
    override fun apply(it: Int): SqlNode =
        if (it in writer.columnDimensions) {
            // A column with a dimension is referenced through its Looker field.
            ModelInducer.SqlRawIdentifier(
                writer.exprIndexToLookerFieldRef(it),
            )
        } else {
            // Example: index 2 of columns (id, name, city) with no dimension gives ${TABLE} and
            // city.
            ModelInducer.SqlRawIdentifier(
                "\${TABLE}",
                writer.table.table.t.rowType.fieldNames[it],
            )
        }
}
