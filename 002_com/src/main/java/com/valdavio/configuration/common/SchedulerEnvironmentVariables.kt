/*
 * Maps the dispatcher start-delay key to a variable name that states its unit in seconds.
 */
package com.valdavio.configuration.common

object SchedulerEnvironmentVariables {
    val configurationMap = mapOf(
        "scheduler.dispatcher.start_delay" to "SCHEDULER_DISPATCHER_START_DELAY_IN_SECONDS"
    )
}
