/*
 * Writes date, time and timestamp literals as casts of a quoted string, e.g. CAST('...' AS DATE),
 * and keeps the base SqlDialect rendering built from superContext for everything else. It also
 * reports no charset and no aliased VALUES support.
 */
package com.valdavio.algebra

import org.apache.calcite.sql.SqlAbstractDateTimeLiteral
import org.apache.calcite.sql.SqlDateLiteral
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlTimeLiteral
import org.apache.calcite.sql.SqlTimestampLiteral
import org.apache.calcite.sql.SqlWriter

class HtTimestampSqlDialect(context: SqlDialect.Context, superContext: SqlDialect.Context) :
    SqlDialect(superContext) {
    override fun supportsCharSet(): Boolean {
        return false
    }

    override fun supportsAliasedValues(): Boolean {
        return false
    }

    override fun unparseDateTimeLiteral(
        writer: SqlWriter,
        literal: SqlAbstractDateTimeLiteral,
        leftPrec: Int,
        rightPrec: Int
    ) {
        // toFormattedString supplies the literal's text inside the quotes; any other datetime
        // literal kind falls back to the base dialect.
        if (literal is SqlTimestampLiteral) {
            writer.literal("CAST('" + literal.toFormattedString() + "' AS TIMESTAMP)")
        } else if (literal is SqlDateLiteral) {
            writer.literal("CAST('" + literal.toFormattedString() + "' AS DATE)")
        } else if (literal is SqlTimeLiteral) {
            writer.literal("CAST('" + literal.toFormattedString() + "' AS TIME)")
        } else {
            super.unparseDateTimeLiteral(writer, literal, leftPrec, rightPrec)
        }
    }
}
