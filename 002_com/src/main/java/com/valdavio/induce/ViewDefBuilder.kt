/*
 * Writes the body of one LookML view for an induced table, in this order: an optional
 * sql_table_name, a dimension or dimension_group per column, dimensions for calculated
 * expressions, then measures. One Uniquifier keeps every emitted name distinct across all four
 * kinds. The columnDimensions map, from column ordinal to dimension name, is handed to the
 * dimension blocks and to TableSqlWriter, grows as expressions are added, and is finally copied
 * into the table's columnDimensionsMapping.
 */
package com.valdavio.induce

import com.valdavio.induce.ModelInducer.TableInfo
import com.valdavio.induce.ModelInducer.TableSqlWriter
import com.valdavio.induce.ModelInducer.Uniquifier
import com.valdavio.lookml.writer.ObjectBuilder
import org.apache.calcite.materialize.Lattice
import org.apache.calcite.sql.type.SqlTypeName

internal class ViewDefBuilder(
    private val inducer: ModelInducer,
    private val table: TableInfo,
    private val defaultSchemaName: String?,
    private val viewName: String,
    private val dialectResolver: ResolvingStrategy,
    private val lattice: Lattice
) : (ObjectBuilder) -> Unit {
    override operator fun invoke(obj: ObjectBuilder) {
        val t = table.table.t

        // The sql_table_name is only written if it differs from the view
        // name. A two-part name in the default schema is reduced to the
        // table name; any other name is written fully qualified.
        val tableName = run {
            val qualifiedName = t.qualifiedName
            when {
                // Example: with default schema "sales", the name [sales, orders] gives "orders"
                // and [other, orders] gives "other.orders"; one- or three-part names are always
                // joined in full.
                qualifiedName.size == 2 && defaultSchemaName != null ->
                    if (qualifiedName.first() == defaultSchemaName)
                        qualifiedName.last()
                    else qualifiedName.joinToString(".")
                else -> qualifiedName.joinToString(".")
            }
        }
        if (tableName != viewName) {
            obj.code("sql_table_name", tableName)
        }
        // Shared by columns, expressions and measures, so a measure is not given a name already
        // taken by a dimension; the name returned by add is the one written.
        val names = Uniquifier()
        // Keyed by field index; this same map instance is passed to the dimension blocks and to
        // TableSqlWriter.
        val columnDimensions = mutableMapOf<Int, String>()
        for (field in table.table.t.rowType.fieldList) {
            val dimensionName = names.add(ModelInducer.sanitize(field.name))
            columnDimensions[field.index] = dimensionName
            // DATE, TIME and TIMESTAMP columns become dimension_group blocks; every other SQL type
            // becomes a plain dimension.
            when (field.type.sqlTypeName) {
                SqlTypeName.DATE,
                SqlTypeName.TIME,
                SqlTypeName.TIMESTAMP,
                -> {
                    obj.obj(
                        "dimension_group",
                        dimensionName,
                        TimeDimensionBlock(
                            field,
                            dialectResolver,
                            obj,
                            names,
                            columnDimensions
                        )
                    )
                }
                else -> {
                    obj.obj(
                        "dimension",
                        dimensionName,
                        DimensionTypeBlock(
                            dimensionName,
                            field,
                            inducer,
                            obj,
                            names,
                            columnDimensions
                        )
                    )
                }
            }
        }

        val tableSqlWriter = TableSqlWriter(table, lattice, columnDimensions)
        // An expression's dimension is named after its query alias and its SQL is rendered from
        // its ordinal; the ordinal is mapped only after the block is written.
        for ((node, ordinal) in table.calculatedDimensions) {
            val dimensionName =
                names.add(ModelInducer.sanitize(node.alias))
            obj.obj("dimension", dimensionName) {
                code("sql", tableSqlWriter.sql(ordinal))
            }
            columnDimensions[ordinal] = dimensionName
        }

        // Publish the column-to-dimension mapping (including expression
        // columns added just above).
        table.columnDimensionsMapping.putAll(columnDimensions)

        for (
        measure in table.measures
        ) {
            // Naming examples: count() with no arguments is always "count", even when the query
            // gave an alias; without a usable alias, sum(price) gives "total_price",
            // count_distinct(id) gives "id_count" and avg(x) gives "avg_x".
            val measureName = when {
                measure.args.isEmpty() && measure.functionName == "count" -> {
                    measure.functionName
                }

                // Use the name given in the query, but only if it contains
                // no '$' and is unique.
                measure.name != null &&
                        !measure.name.contains('$') &&
                        !names.contains(ModelInducer.sanitize(measure.name)) -> {
                    measure.name
                }

                measure.args.size == 1 -> {
                    // For 'sum' we generate 'total_<column>'; for 'count' and
                    // 'count_distinct' we generate '<column>_count'
                    val columnName = inducer.columnName(table, measure.args[0])
                    when (measure.functionName) {
                        "count", "count_distinct" -> {
                            "${columnName}_count"
                        }
                        "sum" -> {
                            "total_$columnName"
                        }
                        else -> {
                            "${measure.functionName}_$columnName"
                        }
                    }
                }

                else -> {
                    measure.functionName
                }
            }
            obj.obj(
                "measure",
                names.add(ModelInducer.sanitize(measureName))
            ) {
                // Functions with a built-in LookML type use the function name as the type and
                // write their arguments' SQL comma-joined; all others get type number, and aggSql
                // puts the aggregate into the SQL.
                val type = when {
                    measure.functionHasBuiltInLookmlType -> measure.functionName
                    else -> "number"
                }
                identifier("type", type)
                // With no arguments, as in count(), no sql entry is written.
                if (measure.args.isNotEmpty()) {
                    code("sql",
                        when {
                            // The aggregate is applied once, over all of the arguments.
                            !measure.functionHasBuiltInLookmlType -> {
                                tableSqlWriter.aggSql(measure.function.name, false, measure.args)
                            }
                            else -> {
                                measure.args.joinToString(", ") { arg ->
                                    tableSqlWriter.sql(arg)
                                }
                            }
                        })
                }
            }
        }
    }
}
