/*
 * Builds a new case-insensitive map on each call, from each aggregate operator's string form in
 * Calcite's standard table to that operator, and skips all other operators.
 */
package com.valdavio.algebra

import java.util.TreeMap
import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable

object StdAggFunctionLookup : () -> TreeMap<String, SqlAggFunction> {
    override fun invoke(): TreeMap<String, SqlAggFunction> = SqlStdOperatorTable.instance()
        .operatorList
        .mapNotNull { operator ->
            (operator as? SqlAggFunction)?.let { aggFunction ->
                aggFunction.toString() to aggFunction
            }
        }.toMap(TreeMap(String.CASE_INSENSITIVE_ORDER))
}
