/*
 * columnLabels is rebuilt from columns on each read, so it always matches them in order.
 */
package com.valdavio.stream.resultset

/**
 * The columns of a [ResultSet], in row order.
 */
interface ResultSetMetadata {
    val columns: List<ColumnMetadata>

    val columnLabels: List<String>
        get() = columns.map { it.label }
}
