/*
 * Pairs a task name with a millisecond timestamp, printed as formatted time then task.
 */
package com.valdavio.maestro.job

import java.text.SimpleDateFormat
import java.util.Date

data class JobState(
    val task: String,
    val ts: Long = System.currentTimeMillis()
) {
    override fun toString(): String =
        SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSSS X").format(Date(ts)).toString() +
                ": " +
                task
}
