/*
 * Drives a subclass through a fixed call order. outputStart runs once before the first row,
 * outputRow runs for each row, and outputEnd runs once at the end. outputStart is deferred until a
 * row arrives, so when streamOnlyIfResults is true and there are no rows, nothing is written at
 * all. The started flag is shared with sendError, so an error row goes into output that is already
 * open rather than starting it again.
 */
package com.valdavio.stream.streamer

import com.valdavio.stream.presentation.ErrorPresentationCell
import com.valdavio.stream.presentation.InMemoryPresentationRow
import com.valdavio.stream.presentation.PresentationHeader
import com.valdavio.stream.presentation.PresentationResult
import com.valdavio.stream.presentation.PresentationRow
import com.valdavio.stream.resultset.RowType
import com.valdavio.stream.resultset.pivot.PivotedResultOrdering

/**
 * A streamer that consumes a [PresentationResult] and outputs data into a target format (HTML, Markdown).
 */
abstract class ResultSetStreamer : AutoCloseable {

    private var _rowsStreamed = 0
    val rowsStreamed: Int get() = _rowsStreamed

    protected var started: Boolean = false

    open val applyFormatting: Boolean = false
    open val preferredPivotOrdering: PivotedResultOrdering = PivotedResultOrdering.ByPivotColumn

    fun streamPresentationResult(presentationResult: PresentationResult, streamOnlyIfResults: Boolean) {
        _rowsStreamed = 0
        presentationResult.eachRow { row ->
            if (_rowsStreamed == 0) {
                outputStart(presentationResult.header)
                started = true
            }
            _rowsStreamed += 1
            outputRow(row)
        }
        // With no rows and streamOnlyIfResults false, the header and closing are still written,
        // which gives an empty table.
        if (!started && !streamOnlyIfResults) {
            outputStart(presentationResult.header)
            started = true
        }
        if (started) {
            // outputEnd runs only if outputStart ran, so the closing markup never appears without
            // its opening.
            outputEnd()
        }
    }

    protected open fun outputStart(header: PresentationHeader) {}
    open fun outputEnd() {}
    protected abstract fun outputRow(row: PresentationRow)

    open fun sendError(error: String, details: Map<String, Any?>) {
        if (!started) {
            // An empty header gives the error a place in the output even if no data was streamed.
            // sendError does not call outputEnd, so the caller still has to close the output.
            outputStart(PresentationHeader(emptyList()))
            started = true
        }
        val errorRow = buildErrorRow(error, details)
        outputRow(errorRow)
    }

    protected open fun buildErrorRow(error: String, details: Map<String, Any?>): PresentationRow {
        val errorCell = ErrorPresentationCell(error)
        // The row has a single cell and type ERROR, so a streamer can tell it apart from data,
        // total and header rows.
        return InMemoryPresentationRow(RowType.ERROR, listOf(errorCell))
    }
}
