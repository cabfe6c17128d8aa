/*
 * Creates the real stream only on the first write, and skips it on close and flush until then.
 */
package com.valdavio.cache

import java.io.OutputStream

public class LazyOutputStream(
    private val initializer: () -> OutputStream,
) : OutputStream() {
    private val out: OutputStream by lazy(initializer)

    private var writtenTo = false

    override fun write(b: ByteArray) {
        writtenTo = true
        out.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        writtenTo = true
        out.write(b, off, len)
    }

    override fun write(b: Int) {
        writtenTo = true
        out.write(b)
    }

    override fun close() {
        // Closing a stream that was never written would otherwise force the initializer to run
        // just to close it.
        if (writtenTo) out.close()
    }

    override fun flush() {
        if (writtenTo) out.flush()
    }
}
