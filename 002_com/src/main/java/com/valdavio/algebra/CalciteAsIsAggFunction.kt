/*
 * An aggregate function that Calcite accepts without running its own call checks, and that is
 * written back to SQL by delegating to the UNTYPED_AS_IS operator on the Calcite class. Every
 * constructor argument goes straight to SqlAggFunction, so kind, type inference and over-clause
 * requirements all come from the caller. The overrides only turn off call validation and FILTER,
 * and route unparsing.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlAggFunction
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlFunctionCategory
import org.apache.calcite.sql.SqlIdentifier
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlOperandTypeChecker
import org.apache.calcite.sql.type.SqlOperandTypeInference
import org.apache.calcite.sql.type.SqlReturnTypeInference
import org.apache.calcite.sql.validate.SqlValidator
import org.apache.calcite.sql.validate.SqlValidatorScope
import org.apache.calcite.util.Optionality

class CalciteAsIsAggFunction(name: String,
                             sqlIdentifier: SqlIdentifier?,
                             kind: SqlKind,
                             returnTypeInference: SqlReturnTypeInference?,
                             operandTypeInference: SqlOperandTypeInference?,
                             operandTypeChecker: SqlOperandTypeChecker?,
                             functionCategory: SqlFunctionCategory?,
                             requiresGroupedOver: Boolean,
                             requiresOver: Boolean,
                             optionality: Optionality?) : SqlAggFunction(name, sqlIdentifier, kind, returnTypeInference, operandTypeInference, operandTypeChecker, functionCategory, requiresGroupedOver, requiresOver, optionality) {

    override fun validateCall(call: SqlCall?, validator: SqlValidator?, scope: SqlValidatorScope?, operandScope: SqlValidatorScope?) {
        // Accepts any call without validation.
    }

    /**
     * Returning false tells the validator that a FILTER (WHERE ...) clause is not allowed on calls
     * to this aggregate.
     */
    override fun allowsFilter(): Boolean {
        return false
    }

    override fun unparse(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // The caller's precedences pass through unchanged, so the output for this aggregate is
        // whatever that shared operator prints for the same call.
        Calcite.UNTYPED_AS_IS.unparse(writer, call, leftPrec, rightPrec)
    }
}
