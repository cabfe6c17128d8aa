package com.valdavio.stream.resultset

/**
 * A single row within a result set.
 */
abstract class ResultSetRow {
    /** Iterate through the cells of this row.  */
    abstract fun eachCell(cellProcessor: (ResultSetCell) -> Unit)

    /** Iterate through the cells of this row, passing each cell's position along with it.  */
    fun eachCellIndexed(cellProcessor: (Int, ResultSetCell) -> Unit) {
        // Starts at -1 so the pre-increment hands the first cell index 0; indices count cells in
        // the order eachCell visits them.
        var index = -1
        eachCell {
            cellProcessor(++index, it)
        }
    }

    /**
     * Get a cell from this row by position. If there's no cell assigned to _this_ index (but index
     * is valid), null will be returned.
     */
    abstract operator fun get(columnIndex: Int): ResultSetCell?

    /**
     * Get a cell from this row by column label. If there's no cell assigned to _this_ label (but
     * label is valid), null will be returned.
     */
    abstract operator fun get(columnLabel: String): ResultSetCell?

    /**
     * If this isn't [RowType.DEFAULT], this is a synthetic row, such as a subtotal or total row.
     */
    open var rowType: RowType = RowType.DEFAULT
}
