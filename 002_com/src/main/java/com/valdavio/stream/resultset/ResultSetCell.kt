package com.valdavio.stream.resultset

/**
 * A single cell within a result set.
 */
interface ResultSetCell {
    val columnMetadata: ColumnMetadata
    /**
     * Both values may be null, so consumers must handle a missing value.
     */
    val string: String?
    val `object`: Any?
}
