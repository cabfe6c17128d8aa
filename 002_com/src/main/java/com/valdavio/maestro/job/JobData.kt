/*
 * Sealed base for job payloads. Each getter throws InvalidJobDataType unless a subclass overrides
 * it.
 */
package com.valdavio.maestro.job

@Suppress("unused", "PropertyName")
sealed class JobData {
    open fun getByteArray(): ByteArray = throw InvalidJobDataType()
    open fun getString(): String = throw InvalidJobDataType()
    open fun getLong(): Long = throw InvalidJobDataType()
}
