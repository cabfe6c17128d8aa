/*
 * Customizes Calcite's Oracle unparsing: string literals use the shared Unicode-preserving
 * quoting, identifiers are quoted by HTDialect, and VARCHAR casts take the type system's maximum
 * precision. FLOOR to DAY, HOUR or MINUTE becomes TRUNC with an Oracle format code, cast to
 * TIMESTAMP and wrapped in FROM_TZ when the expression contains a timezone conversion operator.
 * LISTAGG with a third operand gains a WITHIN GROUP ordering clause, and all other calls fall back
 * to OracleSqlDialect.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect
import org.apache.calcite.avatica.util.TimeUnitRange
import org.apache.calcite.rel.type.RelDataType
import org.apache.calcite.sql.SqlBasicTypeNameSpec
import org.apache.calcite.sql.SqlCall
import org.apache.calcite.sql.SqlDataTypeSpec
import org.apache.calcite.sql.SqlDialect
import org.apache.calcite.sql.SqlKind
import org.apache.calcite.sql.SqlLiteral
import org.apache.calcite.sql.SqlNode
import org.apache.calcite.sql.SqlWriter
import org.apache.calcite.sql.dialect.OracleSqlDialect
import org.apache.calcite.sql.`fun`.SqlFloorFunction
import org.apache.calcite.sql.`fun`.SqlStdOperatorTable
import org.apache.calcite.sql.parser.SqlParserPos
import org.apache.calcite.sql.type.SqlTypeName
import org.apache.calcite.sql.util.SqlShuttle

class HtOracleSqlDialect(
  private val dialects: Dialects,
  private val htDialect: HTDialect,
  context: SqlDialect.Context
) : OracleSqlDialect(context) {

  override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, `val`: String) {
    Dialects.quoteStringLiteralPreservingUnicode(
      buf,
      `val`,
      literalQuoteString,
      literalEscapedQuote
    )
  }

  @Suppress("DEPRECATION")
  override fun unparseCall(writer: SqlWriter, call: SqlCall, leftPrec: Int, rightPrec: Int) {
    if (call.kind == SqlKind.FLOOR && call.operandCount() == 2) {
      @Suppress("SENSELESS_COMPARISON")
      val timeUnitNode =
        call.operand<SqlNode>(1) as? SqlLiteral
      val timeUnit = timeUnitNode?.getValueAs(TimeUnitRange::class.java)
      if (timeUnit?.name == "DAY" || timeUnit?.name == "HOUR" || timeUnit?.name == "MINUTE") {
        // Maps the unit to an Oracle TRUNC format model, e.g. FLOOR(ts TO HOUR) uses 'HH24'; the
        // else branch cannot be reached because of the check above.
        val replaceWith = when (timeUnit.name) {
          "DAY" -> "DDD"
          "HOUR" -> "HH24"
          "MINUTE" -> "MI"
          else -> throw AssertionError()
        }
        val call2 =
          SqlFloorFunction.replaceTimeUnitOperand(call, replaceWith, timeUnitNode!!.parserPosition)
        var mustReplaceTimezone = false
        // Walks the whole FLOOR expression; meeting either timezone conversion operator sets the
        // flag and stops descent into that call.
        call.accept(object : SqlShuttle() {
          override fun visit(call: SqlCall): SqlNode? {
            if (call.operator is Calcite.InTzQryToDBOp ||
              call.operator is Calcite.InTzDBToQryOp
            ) {
              mustReplaceTimezone = true
              return call
            }
            return super.visit(call)
          }
        })
        // Oracle : TRUNC(current_timestamp, 'DDD') == TRUNC(current_date) means date truncation
        // TRUNC(current_date, 'DDD') == TRUNC(current_date) means date truncation
        // to get a TIMESTAMP in oracle, we need to CAST the above result to TIMESTAMP
        if (mustReplaceTimezone) {
          // FROM_TZ must open before the CAST so that it encloses the truncated timestamp.
          writer.print("FROM_TZ(")
        }
        writer.print("CAST(")
        // The true flag writes the datetime operand before the format, giving TRUNC(x, 'DDD').
        SqlFloorFunction.unparseDatetimeFunction(
          writer,
          call2, "TRUNC", true
        )
        writer.print(" AS TIMESTAMP)")
        // The full output is then FROM_TZ(CAST(TRUNC(x, 'HH24') AS TIMESTAMP), TO_CHAR(x, 'TZR')),
        // which gives the truncated value the region of the first operand.
        if (mustReplaceTimezone) {
          writer.print(", TO_CHAR(")
          call.operandList.first().unparse(writer, leftPrec, rightPrec)
          writer.print(", 'TZR'))")
        }
        return
      }
    }

    // LISTAGG with more than two operands: write the first two as the call,
    // then the third as WITHIN GROUP (ORDER BY ...)
    if (call.operator == SqlStdOperatorTable.LISTAGG && call.operandList.size > 2) {
      // Rebuilds the call from the first two operands only, e.g. LISTAGG(name, ','), so the
      // superclass writes them in its usual form.
      super.unparseCall(
        writer,
        call.operator.createCall(
          SqlParserPos.ZERO, call.operandList.take(2)
        ), leftPrec, rightPrec
      )
      writer.print(" WITHIN GROUP (ORDER BY ")
      // Precedences one below DESC's let a DESC ordering operand be written without extra
      // parentheses.
      call.operandList[2].unparse(
        writer,
        SqlStdOperatorTable.DESC.leftPrec - 1,
        SqlStdOperatorTable.DESC.rightPrec - 1
      )
      writer.print(")")
      return
    }
    super.unparseCall(writer, call, leftPrec, rightPrec)
  }

  override fun quoteIdentifier(buf: StringBuilder, `val`: String): StringBuilder {
    buf.append(htDialect.quoteColumnName(`val`))
    return buf
  }

  override fun getCastSpec(type: RelDataType): SqlNode? {
    return when {
      type.sqlTypeName == SqlTypeName.VARCHAR -> {
        // VARCHAR casts use the type system's maximum VARCHAR precision and ignore the length
        // carried by the type itself.
        SqlDataTypeSpec(
          SqlBasicTypeNameSpec(
            SqlTypeName.VARCHAR,
            typeSystem.getMaxPrecision(SqlTypeName.VARCHAR),
            SqlParserPos.ZERO
          ),
          SqlParserPos.ZERO
        )
      }
      else -> super.getCastSpec(type)
    }
  }
}
