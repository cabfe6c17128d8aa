/*
 * Wraps a mutable value as a cell whose string form prints doubles without exponent notation, so
 * 1.0E10 becomes "10000000000"; other values use toString or stay null.
 */
package com.valdavio.stream.resultset.inmemory

import com.valdavio.stream.resultset.ColumnMetadata
import com.valdavio.stream.resultset.ResultSetCell
import java.math.BigDecimal

class InMemoryResultSetCell(
    var value: Any?,
    override val columnMetadata: ColumnMetadata
) : ResultSetCell {

    override val string: String?
        get() =
            when (val value = value) {
                is Double -> BigDecimal(value.toString()).toPlainString()
                else -> value?.toString()
            }

    override val `object`: Any?
        get() = value
}
