/*
 * Read-only lookups of job data by key; each result is nullable.
 */
package com.valdavio.maestro.job

public interface ImmutableJobDataInterface {
    public fun getByteArray(key: String): ByteArray?
    public fun getString(key: String): String?
    public fun getLong(key: String): Long?
}
