/*
 * Wraps a byte array as job data; getByteArray returns that same array.
 */
package com.valdavio.maestro.job

data class ByteArrayJobData(private val value: ByteArray) : JobData() {
    override fun getByteArray() = value
}
