/*
 * Builds the body of a LookML join for a lattice child node. It marks the join as left_outer and
 * fills sql_on from inducer.sqlOn, which asks an inline ColumnSqlTranslator to turn each (table,
 * ordinal) reference into LookML SQL text. Ordinals inside the table's row type become references
 * to the column's dimension, found through the table's TableInfo. Higher ordinals are derived
 * expressions from the lattice suggester, converted to SQL text in the inducer's dialect.
 */
package com.valdavio.induce

import com.valdavio.lookml.writer.ObjectBuilder

import kotlin.jvm.internal.Ref

import org.apache.calcite.jdbc.CalciteSchema
import org.apache.calcite.materialize.LatticeChildNode
import org.apache.calcite.materialize.LatticeNode
import org.apache.calcite.materialize.LatticeSuggester
import org.apache.calcite.materialize.LatticeTable
import org.apache.calcite.sql.pretty.SqlPrettyWriter

internal class InduceLambda(
    val latticeNode: LatticeNode?,
    val explore: ObjectBuilder,
    val marshaller: ResolvingStrategy,
    val tableInfos: Map<List<String>, ModelInducer.TableInfo>,
    val viewNames: ModelInducer.Uniquifier,
    val seq: Ref.IntRef,
    val exploreNames: ModelInducer.Uniquifier,
    val suggester: LatticeSuggester,
    val inducer: ModelInducer,
    val rootSchema: CalciteSchema,
    val defaultSchemaName: String?,
    val responseBuilder: ModelInducer.ResponseBuilder,
) : Function1<ObjectBuilder, Unit> {

    override fun invoke(obj: ObjectBuilder) {
        obj.identifier("type", "left_outer")
        obj.code(
            "sql_on",
            inducer.sqlOn(
                object : ModelInducer.ColumnSqlTranslator {
                    override fun columnSql(
                        table: LatticeTable,
                        ordinal: Int,
                    ): String {
                        // getValue throws if the table's qualified name has no TableInfo, so every
                        // lattice table reaching this join must already be registered in
                        // tableInfos.
                        val tableInfo = tableInfos.getValue(table.t.qualifiedName)
                        val fieldCount = table.t.rowType.fieldCount
                        // Ordinals below fieldCount are plain columns and higher ones are derived
                        // expressions, so with fieldCount 5, ordinal 3 is the fourth column and
                        // ordinal 5 is the first derived expression.
                        return if (ordinal < fieldCount) {
                            // E.g. "${orders.customer_id}"
                            val fieldName =
                                table.t.rowType.fieldList[ordinal].name
                            val dimensionName =
                                tableInfo.columnDimensionsMapping.getValue(ordinal)
                            // The dimension name goes through the resolving strategy, so the join
                            // references the same name the strategy uses for that dimension.
                            val normalizeJoinDimensionName =
                                marshaller.normalizeJoinDimensionName(fieldName, dimensionName, false)
                            "\${${table.alias}.${normalizeJoinDimensionName}}"
                        } else {
                            // E.g. ${sat.mail} IS NULL
                            val rex = suggester.toRex(table, ordinal)
                            val alias = table.alias
                            val rowType = table.t.rowType
                            val converter =
                                ModelInducer.RexToLookmlSqlNodeConverter(alias, rowType)
                            val node = converter.convertNode(rex)
                            val config =
                                SqlPrettyWriter.config().withDialect(inducer.dialect)
                            val w: SqlPrettyWriter = SqlPrettyWriter(config)
                            // Unparsing with precedences 0 and 0 writes the top-level expression
                            // without enclosing parentheses.
                            node?.unparse(w, 0, 0)
                            w.toString()
                        }
                    }
                },
                latticeNode as LatticeChildNode,
            ),
        )
    }
}
