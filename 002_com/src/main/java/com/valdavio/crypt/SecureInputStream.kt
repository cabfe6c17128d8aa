/*
 * Wraps an InputStream so each overridden operation (the three reads, skip, available, close and
 * markSupported) runs through one helper that swaps any thrown Throwable for a generic
 * GeneralSecurityException.
 */
package com.valdavio.crypt

import java.io.InputStream
import java.security.GeneralSecurityException

/**
 * The constructor is internal, so only code in the same module, such as
 * GCMCrypt.decryptInputStream, can create instances.
 */
class SecureInputStream internal constructor(inputStream: InputStream) : InputStream() {
    private val _wrappedStream: InputStream = inputStream

    override fun read(): Int {
        return withNoPaddingOracle { _wrappedStream.read() }
    }

    override fun read(b: ByteArray?): Int {
        return withNoPaddingOracle { _wrappedStream.read(b) }
    }

    override fun read(b: ByteArray?, off: Int, len: Int): Int {
        return withNoPaddingOracle { _wrappedStream.read(b, off, len) }
    }

    override fun skip(n: Long): Long {
        return withNoPaddingOracle { _wrappedStream.skip(n) }
    }

    override fun available(): Int {
        return withNoPaddingOracle { _wrappedStream.available() }
    }

    override fun close() {
        withNoPaddingOracle { _wrappedStream.close() }
    }

    override fun markSupported(): Boolean {
        return withNoPaddingOracle { _wrappedStream.markSupported() }
    }

    // Every failure surfaces as the same exception so padding errors can't be told apart
    private fun <R> withNoPaddingOracle(block: () -> R): R {
        return try {
            block()
        } catch (e: Throwable) {
            // Catching Throwable also replaces Errors, and the original is not attached as a
            // cause, so its type, message and stack trace are lost.
            throw GeneralSecurityException("Unknown cipher exception")
        }
    }
}
