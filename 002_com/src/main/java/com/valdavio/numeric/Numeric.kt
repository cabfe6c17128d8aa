/*
 * Reports whether a string parses as a Double, so "1e3" counts as numeric.
 */
package com.valdavio.numeric

object Numeric {
  @JvmStatic
  fun isNumericString(str: String): Boolean {
    return str.toDoubleOrNull() != null
  }
}
