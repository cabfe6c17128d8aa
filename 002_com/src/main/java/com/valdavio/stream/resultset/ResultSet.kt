/*
 * A row source with a callback walk over its rows and the metadata that describes them.
 */
package com.valdavio.stream.resultset

/**
 * A source of rows. Implementations push one reusable row object per row to the processor, so a
 * processor that keeps data must copy it before returning.
 */
interface ResultSet {
    val metadata: ResultSetMetadata

    fun eachRow(rowProcessor: (ResultSetRow) -> Unit)

    /** Like [eachRow], passing each row's position, counted from 0, along with it. */
    fun eachRowIndexed(rowProcessor: (Long, ResultSetRow) -> Unit) {
        var index = 0L
        eachRow {
            // index++ passes the old value, so the first row gets 0 and the next gets 1.
            rowProcessor(index++, it)
        }
    }
}
