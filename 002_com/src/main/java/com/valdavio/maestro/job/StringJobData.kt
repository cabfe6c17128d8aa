/*
 * Wraps a String as job data and returns it through getString.
 */
package com.valdavio.maestro.job

data class StringJobData(private val value: String) : JobData() {
    override fun getString(): String {
        return value
    }
}
