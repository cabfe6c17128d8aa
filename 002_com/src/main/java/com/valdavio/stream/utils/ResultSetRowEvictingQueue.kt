/*
 * Maintains a circular window over a list of buffered rows, where head is the oldest index and
 * tail the newest. add copies each row into a fresh buffer and grows the list. evictedAdd moves
 * both indexes forward, wrapping around, and overwrites the oldest slot. forEach replays the rows
 * from oldest to newest.
 */
package com.valdavio.stream.utils

import com.valdavio.stream.resultset.ResultSetMetadata
import com.valdavio.stream.resultset.ResultSetRow
import com.valdavio.stream.resultset.buffered.BufferedResultSetRow

// A ResultSetRow specific implementation of an evicting queue backed by an ArrayList,
// reusing the buffered rows once the queue is full
class ResultSetRowEvictingQueue(
    private val maxSize: Int, private val metadata: ResultSetMetadata
) {
    private var head = 0
    private var tail = -1
    private var bufferedRows = mutableListOf<BufferedResultSetRow>()
    fun getSize(): Int = bufferedRows.size

    fun evictedAdd(element: ResultSetRow) {
        // If the list is empty, the modulo by zero throws ArithmeticException. With 3 rows (head
        // 0, tail 2), head becomes 1 and tail becomes 0, so slot 0 is overwritten and forEach then
        // visits 1, 2, 0.
        head = (head + 1) % getSize()
        tail = (tail + 1) % getSize()
        bufferedRows[tail].bufferWithRow(element)
    }

    fun add(element: ResultSetRow): Boolean {
        val bufferedRow = BufferedResultSetRow(metadata)
        bufferedRow.bufferWithRow(element)
        tail += 1

        // The size is checked before this row is appended.
        if (getSize() > maxSize) {
            throw SizeLimitExceededException(getSize(), maxSize)
        }
        return bufferedRows.add(bufferedRow)
    }

    fun element(): ResultSetRow {
        if (bufferedRows.isEmpty()) {
            throw NoSuchElementException()
        }

        return bufferedRows[head]
    }

    fun forEach(operation: (ResultSetRow) -> Unit) {
        // Once tail has wrapped below head, the walk runs from head to the end of the list, then
        // from 0 to tail.
        val indexes = if (head <= tail) {
            (head..tail)
        } else {
            ((head until getSize()) + (0..tail))
        }
        for (index in indexes) {
            operation(bufferedRows[index])
        }
    }
}
