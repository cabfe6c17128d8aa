package com.valdavio.stream.resultset

/**
 * Tells the code consuming a row whether it is an ordinary record from the database or a
 * synthetic row.
 */
enum class RowType {
    /**
     * Ordinary row, as produced by a database.
     */
    DEFAULT,

    /**
     * Synthetic total row.
     */
    TOTAL,

    /**
     * Synthetic subtotal row.
     */
    SUBTOTAL,

    /** This row represents column headers.  */
    HEADER,

    /** This row represents an error.  */
    ERROR,
}
