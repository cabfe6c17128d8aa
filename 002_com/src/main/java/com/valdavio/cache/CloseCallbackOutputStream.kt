/*
 * Wraps an output stream so callers learn how it ended. Writes and flush pass straight through,
 * and any exception they throw marks the stream as failed before it is rethrown. Close runs once:
 * onClose fires after the inner stream closes, and onError fires afterwards if any call so far
 * failed, including onClose itself.
 */
package com.valdavio.cache

import java.io.OutputStream

public class CloseCallbackOutputStream(
    private val out: OutputStream,
    private val onClose: () -> Unit,
    private val onError: () -> Unit,
) : java.io.OutputStream() {

    private var error = false
    /**
     * Makes a second close a no-op, so neither callback runs twice.
     */
    private var hasBeenClosed = false

    override fun write(b: Int) {
        try {
            out.write(b)
        } catch (e: Exception) {
            error = true
            throw e
        }
    }

    override fun write(b: ByteArray) = write(b, 0, b.size)
    override fun write(b: ByteArray, off: Int, len: Int) {
        try {
            out.write(b, off, len)
        } catch (e: Exception) {
            error = true
            throw e
        }
    }

    override fun flush() {
        try {
            out.flush()
        } catch (e: Exception) {
            error = true
            throw e
        }
    }

    override fun close() {
        if (hasBeenClosed) {
            return
        }
        hasBeenClosed = true

        try {
            out.close()

            onClose()
        } catch (e: Exception) {
            error = true
            throw e
        } finally {
            if (error) onError()
        }
    }
}
