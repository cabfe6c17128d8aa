/*
 * Maps the same start-delay key to scheduler_start_delay, whose name carries no unit.
 */
package com.valdavio.configuration.common

object SchedulerOptions {
    val configurationMap = mapOf(
        "scheduler.dispatcher.start_delay" to "scheduler_start_delay"
    )
}
