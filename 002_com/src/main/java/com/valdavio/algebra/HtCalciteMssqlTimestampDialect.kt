/*
 * Extends Dialects.MssqlDialectLooker. It quotes string literals with the shared helper, turns off
 * aliased VALUES and GROUP BY WITH ROLLUP, and prints casts to TIMESTAMP as casts to DATETIME2.
 * Every other call goes to the superclass.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.sql.SqlDataTypeSpec

class HtCalciteMssqlTimestampDialect(
    private val htDialect: HTDialect,
    superHtDialect: HTDialect,
) :
    Dialects.MssqlDialectLooker(superHtDialect) {
    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
        Dialects.quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
    }

    override fun supportsAliasedValues(): Boolean = false

    override fun supportsGroupByWithRollup(): Boolean = false

    override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
        if (call.kind == SqlKind.CAST) {
            val type = (call.operandList[1] as? SqlDataTypeSpec)?.typeName?.names?.first()
            // Example: CAST(x AS TIMESTAMP) prints as CAST(x AS DATETIME2). Other target types,
            // and second operands that are not type specs, reach the superclass.
            if (type == SqlTypeName.TIMESTAMP.name) {
                with(writer) {
                    print("CAST(")
                    call.operandList[0].unparse(this, leftPrec, rightPrec)
                    print(" AS DATETIME2)")
                }
                return
            }
        }
        super.unparseCall(writer, call, leftPrec, rightPrec)
    }
}
