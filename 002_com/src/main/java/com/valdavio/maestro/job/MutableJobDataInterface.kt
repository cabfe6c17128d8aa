/*
 * Extends read-only job data with typed setters, deletion and a commit step.
 */
package com.valdavio.maestro.job

interface MutableJobDataInterface : ImmutableJobDataInterface {

    fun setByteArray(key: String, value: ByteArray)

    fun setString(key: String, value: String)

    fun setLong(key: String, value: Long)

    fun deleteJobData()

    fun commit()
}
