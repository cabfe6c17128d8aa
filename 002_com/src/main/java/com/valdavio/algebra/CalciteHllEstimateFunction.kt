package com.valdavio.algebra

import org.apache.calcite.sql.SqlFunction
import org.apache.calcite.sql.SqlFunctionCategory
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference

/**
 * HyperLogLog estimate function.
 */
class CalciteHllEstimateFunction(name: String?,
                                 kind: SqlKind?,
                                 returnTypeInference: SqlReturnTypeInference?,
                                 operandTypeInference: SqlOperandTypeInference?,
                                 operandTypeChecker: SqlOperandTypeChecker?,
                                 sqlFunctionCategory: SqlFunctionCategory?) : SqlFunction(name, kind, returnTypeInference, operandTypeInference, operandTypeChecker, sqlFunctionCategory)
