/*
 * Keeps written bytes in memory up to bufferSize, then switches permanently to overflowStream,
 * first copying what was buffered so byte order is kept. On close, the in-memory bytes go to
 * onClose only if there are some and the stream never overflowed.
 */
package com.valdavio.cache

import java.io.ByteArrayOutputStream
import java.io.OutputStream

/**
 * Buffers data written to the stream until a certain size is reached.
 * When this threshold is reached, all data is written to the given fallback stream so only one stream is used.
 */
class OverflowingBufferOutputStream(
    private val bufferSize: Int,
    private val overflowStream: OutputStream,
    private val onClose: (ByteArray) -> Unit = {},
) : OutputStream() {
    private var buffer = ByteArrayOutputStream(bufferSize)
    private var hasOverflowed = false

    private var hasBeenClosed = false

    override fun write(b: ByteArray) {
        write(b, 0, b.size)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        if (hasOverflowed) {
            overflowStream.write(b, off, len)
            return
        }

        // A write that doesn't fit goes whole to overflowStream rather than being split between
        // the buffer and the stream.
        if (wouldOverflow(len)) {
            triggerOverflow()
            overflowStream.write(b, off, len)
            return
        }

        buffer.write(b, off, len)
    }

    override fun write(b: Int) {
        if (hasOverflowed) {
            overflowStream.write(b)
            return
        }

        if (wouldOverflow(1)) {
            triggerOverflow()
            overflowStream.write(b)
            return
        }

        buffer.write(b)
    }

    override fun close() {
        if (!hasBeenClosed) {
            // Empty or overflowed content produces no onClose call, and overflowStream is closed
            // in every case.
            if (!hasOverflowed && buffer.size() > 0) {
                hasBeenClosed = true
                onClose(
                    toByteArray(),
                )
            }
        }

        overflowStream.close()
    }

    override fun flush() = Unit

    public fun hasOverflowed(): Boolean = hasOverflowed

    public fun writeTo(outputStream: OutputStream) {
        buffer.writeTo(outputStream)
    }

    public fun toByteArray(): ByteArray = buffer.toByteArray()

    private fun wouldOverflow(additionalSize: Int): Boolean {
        assert(!hasOverflowed)

        if (additionalSize > bufferSize) return true

        // Filling exactly to bufferSize still fits: with bufferSize 4 and 3 bytes held, writing 1
        // byte stays buffered (4 > 4 is false), but writing 2 overflows.
        return additionalSize + buffer.size() > bufferSize
    }

    private fun triggerOverflow() {
        // This is set first so that later writes bypass the buffer, and from then on toByteArray
        // and writeTo yield nothing.
        hasOverflowed = true
        // copy buffer to output
        if (buffer.size() > 0) {
            buffer.writeTo(overflowStream)
            // replace with dummy buffer
            buffer = ByteArrayOutputStream(0)
        }
    }
}
