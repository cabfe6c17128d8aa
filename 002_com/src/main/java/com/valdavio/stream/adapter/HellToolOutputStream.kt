/*
 * Adapts a StreamWriter into an OutputStream: each write overload ends in one call that passes a
 * byte array to the wrapped writer.
 */
package com.valdavio.stream.adapter

import java.io.OutputStream

/**
 * takes a StreamWriter and turns it into an OutputStream
 */
open class HellToolOutputStream(private val socket: StreamWriter) : OutputStream() {

    override fun write(b: Int) {
        // toByte keeps only the low 8 bits of b, as OutputStream's single-byte write expects.
        socket.write(byteArrayOf(b.toByte()))
    }

    override fun write(bytes: ByteArray) {
        socket.write(bytes)
    }

    override fun write(bytes: ByteArray, offset: Int, len: Int) {
        // Copies just the requested slice, since StreamWriter takes whole arrays: offset 2 and len
        // 3 send bytes 2 to 4.
        val buf = ByteArray(len)
        for (i in 0 until len) {
            buf[i] = bytes[offset + i]
        }
        socket.write(buf)
    }
}
