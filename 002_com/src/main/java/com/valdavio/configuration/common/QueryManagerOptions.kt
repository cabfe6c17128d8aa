/*
 * Maps query_manager.* keys to lower-case option names covering async result caching, thread
 * pools, query limits, per-user and scheduler throttling, long polling, the task monitor and
 * render caching. None of the maps built in EnvironmentVariables merge this one.
 */
package com.valdavio.configuration.common

object QueryManagerOptions {
    /**
     * Option names cannot always be derived from the key. For example,
     * query_manager.pdt.threads.min becomes min_pdt_regen_threads,
     * scheduled_plan.executor.threads.max becomes scheduler_threads, and
     * render.caching.threads.max becomes concurrent_render_caching_jobs. mapOf keeps the last pair
     * for a repeated key, so adding an entry whose key already exists silently replaces the
     * earlier one.
     */
    val configurationMap = mapOf(
        "query_manager.async.cache.results.time" to "async_results_cache_time",
        "query_manager.async.threads.max" to "max_async_threads",
        "query_manager.threads.min" to "query_manager_min_threads",
        "query_manager.threads.max" to "query_manager_max_threads",
        "query_manager.pdt.threads.min" to "min_pdt_regen_threads",
        "query_manager.pdt.threads.max" to "max_pdt_regen_threads",
        "query_manager.query.limit.super_max.value" to "super_max_query_limit",
        "query_manager.query.limit.unstreamed_max" to "max_unstreamed_limit",
        "query_manager.throttling.per_user_query_limit" to "per_user_query_limit",
        "query_manager.throttling.per_user_query_timeout" to "per_user_query_timeout",
        "query_manager.throttling.scheduler_query_limit" to "scheduler_query_limit",
        "query_manager.throttling.scheduler_query_timeout" to "scheduler_query_timeout",
        "query_manager.scheduled_plan.executor.threads.max" to "scheduler_threads",
        "query_manager.alerts.executor.threads.max" to "alerts_scheduler_threads",
        "query_manager.scheduled_plan.executor.unlimited_query.threads.max" to
            "unlimited_scheduler_threads",
        "query_manager.long_poll.timeout_in_seconds" to "qm_long_poll_timeout_in_seconds",
        "query_manager.long_poll.sleep_interval_in_seconds" to
            "qm_long_poll_sleep_interval_in_seconds",
        "query_manager.task_monitor.sleep_interval_in_seconds" to
            "task_monitor_sleep_interval_in_seconds",
        "query_manager.task_monitor.abandoned_query_in_seconds" to
            "task_monitor_abandoned_query_in_seconds",
        "query_manager.task_monitor.startup_interval_in_seconds" to
            "task_monitor_query_startup_interval_in_seconds",
        "query_manager.render.caching.threads.max" to "concurrent_render_caching_jobs"
    )
}
