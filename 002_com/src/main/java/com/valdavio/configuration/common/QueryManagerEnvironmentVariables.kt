/*
 * Maps query_manager.* keys to upper-case variable names that EnvironmentVariables merges into the
 * LOOKER and QUERYMANAGER role maps.
 */
package com.valdavio.configuration.common

object QueryManagerEnvironmentVariables {
    /**
     * Every key here except query_manager.connections.max also appears in QueryManagerOptions with
     * a lower-case name of a different form, for example QM_LONG_POLL_TIMEOUT_IN_SECONDS here
     * against qm_long_poll_timeout_in_seconds there.
     */
    val configurationMap = mapOf(
        "query_manager.pdt.threads.min" to "PDT_REGENERATOR_MIN_THREADS",
        "query_manager.pdt.threads.max" to "PDT_REGENERATOR_MAX_THREADS",
        "query_manager.connections.max" to "MAX_CONFIGURABLE_DB_CONNECTIONS",
        "query_manager.threads.min" to "QUERY_MANAGER_MIN_THREADS",
        "query_manager.threads.max" to "QUERY_MANAGER_MAX_THREADS",
        "query_manager.long_poll.timeout_in_seconds" to "QM_LONG_POLL_TIMEOUT_IN_SECONDS",
        "query_manager.long_poll.sleep_interval_in_seconds" to
            "QM_LONG_POLL_SLEEP_INTERVAL_IN_SECONDS",
        "query_manager.task_monitor.sleep_interval_in_seconds" to
            "TASK_MONITOR_SLEEP_INTERVAL_IN_SECONDS",
        "query_manager.task_monitor.abandoned_query_in_seconds" to
            "TASK_MONITOR_ABANDONED_QUERY_IN_SECONDS",
        "query_manager.task_monitor.startup_interval_in_seconds" to
            "TASK_MONITOR_QUERY_STARTUP_INTERVAL_IN_SECONDS"
    )
}
