/*
 * Supplies the cell's string unchanged as the value that the base class pattern then formats and
 * localizes.
 */
package com.valdavio.stream.format.value

import com.valdavio.stream.resultset.ResultSetCell

class StringValueFormatter(valueFormatMetadata: ValueFormatMetadata) :
    ValueFormatter(valueFormatMetadata) {
    override fun getValue(cell: ResultSetCell): Any? {
        // we just return the string
        return cell.string
    }
}
