/*
 * Formats one join key pair for a sql_on clause, passing the child table's column (pair.target)
 * and the parent table's column (pair.source) to the same translator, for example
 * ${orders.customer_id} = ${customers.id}.
 */
package com.valdavio.induce

import org.apache.calcite.materialize.LatticeChildNode
import org.apache.calcite.util.mapping.IntPair

/** Renders a join key pair as `child column = parent column`. */
internal class SqlOnPairFormatter(
    val columnSqlTranslator: ModelInducer.ColumnSqlTranslator,
    val node: LatticeChildNode,
) : Function1<IntPair, CharSequence> {

    override fun invoke(pair: IntPair): CharSequence =
        StringBuilder()
            .append(columnSqlTranslator.columnSql(node.table, pair.target))
            .append(" = ")
            .append(
                columnSqlTranslator.columnSql(node.parent.table, pair.source),
            )
            .toString()
}
