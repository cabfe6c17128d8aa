/*
 * Renders SQL for the HT target from Calcite nodes, passing target-specific text to the HTDialect
 * given at construction and to shared helpers in Dialects. Calcite calls these overrides while
 * unparsing; each one either writes the text itself or falls back to the base SqlDialect behaviour
 * built from superContext.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.sql.SqlBasicTypeNameSpec
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlTypeName

/**
 * Calcite's base dialect renders everything except quoting, FLOOR with a unit, SUBSTRING with a length and
 * CONCAT, which go through htDialect.
 */
class HtSqlDialect(private val htDialect: HTDialect, context: SqlDialect.Context, superContext: SqlDialect.Context) :
    SqlDialect(superContext) {
    /**
     * A VARCHAR cast always gets the type system's maximum VARCHAR precision, whatever length the
     * source type had.
     */
    override fun getCastSpec(type: RelDataType): SqlNode? {
        if (type.sqlTypeName == SqlTypeName.VARCHAR) {
            return SqlDataTypeSpec(
                SqlBasicTypeNameSpec(
                    SqlTypeName.VARCHAR,
                    typeSystem.getMaxPrecision(SqlTypeName.VARCHAR),
                    SqlParserPos.ZERO,
                ),
                SqlParserPos.ZERO,
            )
        }
        return super.getCastSpec(type)
    }

    /**
     * charsetName is not used, so no charset prefix is written before the literal.
     */
    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, `val`: String) {
        Dialects.quoteStringLiteralPreservingUnicode(
            buf,
            `val`,
            literalQuoteString,
            literalEscapedQuote,
        )
    }

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // More than one operand means FLOOR with a time unit, e.g. FLOOR(x TO DAY); a plain
        // FLOOR(x) goes to the base dialect.
        if (call.operator.kind == SqlKind.FLOOR && call.operandList.size > 1) {
            Dialects.unparseFloorWithHtDialect(this.htDialect, writer, call)
        } else if (call.operator == SqlStdOperatorTable.SUBSTRING && call.operandList.size > 2) {
            // Operands are rendered to strings first so htDialect can arrange value, start and
            // length in its own syntax.
            val args = Dialects.getSqlsForNodeList(call.operandList, writer, leftPrec, rightPrec)
            writer.print(htDialect.sqlSubstring(args[0], args[1], args[2]))
        } else if (call.kind == SqlKind.CAST) {
            val arg1 = call.operandList[1] as? SqlDataTypeSpec
            val s = arg1?.typeName?.names?.first()
            // Only the first name part is compared, so a TIMESTAMP cast is written without
            // precision, e.g. CAST(col AS TIMESTAMP); other casts use the base rendering.
            if (s == SqlTypeName.TIMESTAMP.name) {
                writer.print("CAST(")
                call.operandList[0].unparse(writer, leftPrec, rightPrec)
                writer.print(" AS TIMESTAMP)")
            } else {
                super.unparseCall(writer, call, leftPrec, rightPrec)
            }
        } else if (call.operator == SqlStdOperatorTable.CONCAT) {
            Dialects.unparseConcatWithHTDialect(writer, call, leftPrec, rightPrec, htDialect)
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec)
        }
    }

    /**
     * Left empty so no OFFSET or FETCH clause is written; row limits come out only through
     * unparseTopN.
     */
    override fun unparseOffsetFetch(writer: SqlWriter?, offset: SqlNode?, fetch: SqlNode?) {}

    /**
     * Writes TOP followed by the fetch value; offset is not written, and nothing is written when
     * fetch is null.
     */
    override fun unparseTopN(writer: SqlWriter, offset: SqlNode?, fetch: SqlNode?) {
        if (fetch != null) {
            writer.keyword("TOP")
            fetch.unparse(writer, -1, -1)
        }
    }

    /**
     * Table and column aliases are written without the AS keyword.
     */
    override fun allowsAs(): Boolean {
        return false
    }

    override fun supportsNestedAggregations(): Boolean {
        return false
    }

    /**
     * The whole quoted identifier comes from htDialect, not from the context's quote string.
     */
    override fun quoteIdentifier(buf: StringBuilder, `val`: String): StringBuilder {
        buf.append(htDialect.quoteColumnName(`val`))
        return buf
    }
}
