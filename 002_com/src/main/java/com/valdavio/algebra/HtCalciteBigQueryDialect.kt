/*
 * Adjusts Calcite's BigQuery SQL output so that identifier quoting and some function text come
 * from an HTDialect, while casts to DATE and two-branch UNION ALL get their own forms. unparseCall
 * tests its cases in a fixed order and returns after the first one that prints. Any call that no
 * case handles goes to BigQuerySqlDialect. String literals are passed to the shared Dialects
 * helper with this dialect's quote and escaped-quote strings, and the charset name is ignored.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.rel.RelFieldCollation
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.BigQuerySqlDialect
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.type.SqlTypeFamily
import org.apache.calcite.sql.type.SqlTypeName

class HtCalciteBigQueryDialect(
    private val outerDialects: Dialects,
    private val htDialect: HTDialect,
    context: SqlDialect.Context,
) :
    BigQuerySqlDialect(context) {

    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
        Dialects.quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
    }

    override fun quoteIdentifier(buf: StringBuilder, value: String) =
        buf.append(htDialect.quoteColumnName(value))

    override fun supportsAliasedValues(): Boolean = false

    /**
     * Uses the sort direction's own default null placement; a null direction gives UNSPECIFIED.
     */
    override fun defaultNullDirection(direction: RelFieldCollation.Direction?): RelFieldCollation.NullDirection =
        direction?.defaultNullDirection() ?: RelFieldCollation.NullDirection.UNSPECIFIED

    /**
     * Returning null means no extra expression is added to emulate NULLS FIRST or NULLS LAST.
     */
    override fun emulateNullDirection(node: SqlNode?, nullsFirst: Boolean, desc: Boolean): SqlNode? = null

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        if (call.kind == SqlKind.CAST) {
            // Reads only the first name segment of the target type; if the second operand is not a
            // SqlDataTypeSpec, the result is null and the cast goes to the superclass. Example:
            // CAST(x AS DATE) prints as DATE(x).
            val type = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
            if (type == SqlTypeName.DATE.name) {
                with(writer) {
                    print("DATE(")
                    call.operandList[0].unparse(writer, leftPrec, rightPrec)
                    print(")")
                }
            } else {
                super.unparseCall(writer, call, leftPrec, rightPrec)
            }
            return
        }

        // Only a FLOOR call with more than one operand goes to the htDialect helper;
        // single-operand FLOOR uses the default.
        if (call.operator == SqlStdOperatorTable.FLOOR && call.operandList.size > 1) {
            Dialects.unparseFloorWithHtDialect(htDialect, writer, call)
            return
        }
        if (call.operator == SqlStdOperatorTable.COALESCE) {
            // A last operand that is not a literal gives null, so the rewrite below is skipped.
            val coalesceToLiteral = call.operandList.last<SqlNode>() as? SqlLiteral
            // Matches any numeric zero literal: 0, 0.0 and 0E0 all compare equal as doubles.
            // Only the two-operand form is rewritten; longer lists use the default. A non-zero last
            // literal falls through to the default COALESCE.
            if (
                call.operandList.size == 2 &&
                coalesceToLiteral != null &&
                coalesceToLiteral.typeName.family == SqlTypeFamily.NUMERIC &&
                coalesceToLiteral.toValue()?.toDoubleOrNull() == 0.0
                ) {
                // COALESCE(EXPR, 0)
                val arg = call.operandList.first<SqlNode>().toSqlString(writer.dialect).sql
                // The first operand is first turned into SQL text with the writer's dialect, so
                // sqlCoalesce0 receives a finished string rather than a node.
                writer.print(htDialect.sqlCoalesce0(arg))
                return
            }
        } else if (call.operator == SqlStdOperatorTable.SUBSTRING && call.operandList.size > 2) {
            // The size check above guarantees at least three operands, so the three-way
            // destructuring of the rendered SQL strings has values to read.
            val (string, start, length) = Dialects.getSqlsForNodeList(call.operandList, writer, leftPrec, rightPrec)
            writer.print(htDialect.sqlSubstring(string, start, length))
            return
        } else if (call.operator == SqlStdOperatorTable.UNION_ALL && call.operandList.size == 2) {
            // Exactly two branches print with each one in parentheses, e.g. (A) UNION ALL (B).
            writer.print("(")
            call.operandList.first<SqlNode>().unparse(writer, leftPrec, rightPrec)
            writer.print(") UNION ALL (")
            call.operandList.last<SqlNode>().unparse(writer, leftPrec, rightPrec)
            writer.print(")")
            return
        }
        // Anything not handled above falls through to here, including a COALESCE that did not
        // match.
        super.unparseCall(writer, call, leftPrec, rightPrec)
    }
}
