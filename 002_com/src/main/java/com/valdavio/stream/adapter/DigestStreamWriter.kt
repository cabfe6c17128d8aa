/*
 * Forwards each write to the wrapped StreamWriter while feeding the same bytes into an MD5 digest,
 * which can be read as hex.
 */
package com.valdavio.stream.adapter

import java.security.MessageDigest
import org.apache.commons.codec.binary.Hex

open class DigestStreamWriter(private val socket: StreamWriter) : StreamWriter {

    private val digest: MessageDigest = MessageDigest.getInstance("md5")

    override fun write(bytes: ByteArray) {
        socket.write(bytes)
        digest.update(bytes)
    }

    fun digestVal(): String {
        // digest() resets the MessageDigest, so a later call covers only bytes written since this
        // one.
        return Hex.encodeHexString(digest.digest())
    }
}
