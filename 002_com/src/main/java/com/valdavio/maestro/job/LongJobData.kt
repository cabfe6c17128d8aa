/*
 * Wraps a Long as job data and returns it through getLong.
 */
package com.valdavio.maestro.job

data class LongJobData(private val value: Long) : JobData() {
    override fun getLong(): Long {
        return value
    }
}
