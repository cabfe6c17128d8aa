package com.valdavio.algebra

import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlFunctionCategory
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference
import org.apache.calcite.util.Optionality

/**
 * HyperLogLog combine function.
 */
class CalciteHllCombineFunction(name: String,
                                sqlIdentifier: SqlIdentifier?,
                                kind: SqlKind,
                                returnTypeInference: SqlReturnTypeInference?,
                                operandTypeInference: SqlOperandTypeInference?,
                                operandTypeChecker: SqlOperandTypeChecker?,
                                functionCategory: SqlFunctionCategory?,
                                requiresGroupedOver: Boolean,
                                requiresOver: Boolean,
                                optionality: Optionality?) : SqlAggFunction(name, sqlIdentifier, kind, returnTypeInference, operandTypeInference, operandTypeChecker, functionCategory, requiresGroupedOver, requiresOver, optionality)
