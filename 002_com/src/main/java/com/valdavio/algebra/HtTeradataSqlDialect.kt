/*
 * Keeps Teradata's rendering from superContext except for row limits, string literals, FLOOR with
 * a unit, TIMESTAMP casts and VARCHAR cast length, which it writes itself or passes to htDialect
 * and Dialects. Row limits come out only as TOP n, and offsets are not written.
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
import org.apache.calcite.sql.dialect.TeradataSqlDialect
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlTypeName

class HtTeradataSqlDialect(private val htDialect: HTDialect, superContext: SqlDialect.Context) :
    TeradataSqlDialect(superContext) {
    /**
     * Empty so Teradata's own OFFSET/FETCH output is suppressed; limits go through unparseTopN.
     */
    override fun unparseOffsetFetch(writer: SqlWriter?, offset: SqlNode?, fetch: SqlNode?) {

    }

    /**
     * No character set is written alongside character types.
     */
    override fun supportsCharSet(): Boolean {
        return false
    }

    override fun supportsAliasedValues(): Boolean {
        return false
    }

    override fun unparseTopN(writer: SqlWriter, offset: SqlNode?, fetch: SqlNode?) {
        if (fetch != null) {
            writer.keyword("TOP")
            fetch.unparse(writer, -1, -1)
        }
    }

    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, `val`: String) {
        Dialects.quoteStringLiteralPreservingUnicode(
            buf,
            `val`,
            literalQuoteString,
            literalEscapedQuote,
        )
    }

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        // Unlike HtSqlDialect, FLOOR goes to htDialect only with exactly two operands, value and
        // unit.
        if (call.operator.kind == SqlKind.FLOOR && call.operandList.size == 2) {
            Dialects.unparseFloorWithHtDialect(this.htDialect, writer, call)
        } else if (call.kind == SqlKind.CAST) {
            val arg1 = call.operandList[1] as? SqlDataTypeSpec
            val s = arg1?.typeName?.names?.first()
            // Same TIMESTAMP rule as HtSqlDialect: precision is dropped, e.g. CAST(col AS
            // TIMESTAMP).
            if (s == SqlTypeName.TIMESTAMP.name) {
                writer.print("CAST(")
                call.operandList[0].unparse(writer, leftPrec, rightPrec)
                writer.print(" AS TIMESTAMP)")
            } else {
                super.unparseCall(writer, call, leftPrec, rightPrec)
            }
        } else {
            super.unparseCall(writer, call, leftPrec, rightPrec)
        }
    }

    override fun getCastSpec(type: RelDataType): SqlNode? {
        // VARCHAR casts use a fixed length of 4000, e.g. CAST(x AS VARCHAR(4000)), whatever the
        // type system allows.
        if (type.sqlTypeName == SqlTypeName.VARCHAR) {
            return SqlDataTypeSpec(
                SqlBasicTypeNameSpec(SqlTypeName.VARCHAR, 4000, SqlParserPos.ZERO),
                SqlParserPos.ZERO,
            )
        }
        return super.getCastSpec(type)
    }
}
