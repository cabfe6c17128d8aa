/*
 * Declares a one-method sink interface that accepts chunks of raw bytes.
 */
package com.valdavio.stream.adapter

interface StreamWriter {
    fun write(bytes: ByteArray)
}
