package com.valdavio.stream.format

import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.valueformat.RawNumberFormatter
import java.math.BigDecimal
import java.math.BigInteger

object NumberFormatter : CellFormatter {
  /**
   * Returns the "nearest" number match given the data in the cell. E.g. if cell.getObject() returns
   * a double with the value 0, it will be converted to an integer with value 0.
   */
  override fun getNullableFormattedValue(cell: ResultSetCell): String? =
    getTruncatedValue(cell.`object`)?.toString()

  fun getTruncatedValue(rawValue: Any?): Number? = RawNumberFormatter.format(rawValue)?.let {
    when (it) {
      is Long, is Int, is BigInteger -> it
      is BigDecimal ->
        try {
          // Throws for a fractional part or a value beyond Long, so 2.50 becomes 2.5 while 3.00
          // becomes 3.
          it.longValueExact()
        } catch (ex: ArithmeticException) {
          it.toDouble()
        }
      // As a last resort, interpret any numeric value as either an Int or a Double.
      else ->
        if (it.toDouble().compareTo(it.toInt()) == 0) {
          it.toInt()
        } else {
          it.toDouble()
        }
    }
  }

  override fun getJsonFormattedValue(cell: ResultSetCell): String? =
    getNullableFormattedValue(cell)
}
