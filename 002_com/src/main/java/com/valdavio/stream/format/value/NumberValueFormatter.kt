package com.valdavio.stream.format.value

import com.valdavio.stream.format.NumberFormatter
import com.valdavio.stream.resultset.ResultSetCell
import com.valdavio.valueformat.RawNumberFormatter

class NumberValueFormatter(private val valueFormatMetadata: ValueFormatMetadata) :
    ValueFormatter(valueFormatMetadata) {

    /**
     * An empty format means no pattern applies, so default number formatting is used; otherwise
     * the raw number is returned for the pattern.
     */
    override fun getValue(cell: ResultSetCell): Any? {
        // there is no value format, we will use the default formatting
        return if (valueFormatMetadata.format.isEmpty()) {
            NumberFormatter.getNullableFormattedValue(cell)
        } else {
            // a format is given, so we just return the raw number since the format will be applied later.
            RawNumberFormatter.format(cell.`object`)
        }
    }
}
