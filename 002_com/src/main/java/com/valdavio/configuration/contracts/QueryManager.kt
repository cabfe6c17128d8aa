/*
 * Reads the query_manager section of a hierarchical configuration into an immutable value of
 * thread pool sizes, throttling limits and polling intervals. Instances can only be built through
 * the companion create function, because the constructor is private. create resolves the section
 * prefix and returns null when the section is absent. It then reads and checks the two min/max
 * thread pairs before reading every other key under that prefix.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * The constructor is private, so every instance passes through create and its thread-count checks.
 * The InSeconds fields are Float; all other fields are Int.
 */
data class QueryManager private constructor(
    val asyncCacheResultsTime: Int,
    val asyncThreadsMax: Int,
    val threadsMin: Int,
    val threadsMax: Int,
    val pdtThreadsMin: Int,
    val pdtThreadsMax: Int,
    val throttlingPerUserQueryLimit: Int,
    val throttlingPerUserQueryTimeout: Int,
    val throttlingSchedulerQueryLimit: Int,
    val throttlingSchedulerQueryTimeout: Int,
    val schedulerThreadsMax: Int,
    val longPollTimeoutInSeconds: Float,
    val longPollSleepIntervalInSeconds: Float,
    val taskMonitorSleepIntervalInSeconds: Float,
    val taskMonitorAbandonedQueryInSeconds: Float,
    val taskMonitorStartupIntervalInSeconds: Float,
    val alertsThreads: Int,
    val scheduledPlanUnlimitedQueryThreads: Int,
    val renderCachingThreads: Int,
) {
    companion object {
        /**
         * This is the name of the child section that create resolves beneath the caller's prefix.
         */
        private const val KLASS_KEY = "query_manager"

        /**
         * Keys are relative to the resolved prefix. Each dot marks a deeper node, so threads.min
         * is node min under node threads.
         */
        private const val ASYNC_CACHE_RESULTS_TIME_KEY = "async.cache.results.time"
        private const val ASYNC_THREADS_MAX_KEY = "async.threads.max"
        private const val THREADS_MIN_KEY = "threads.min"
        private const val THREADS_MAX_KEY = "threads.max"
        private const val PDT_THREADS_MIN_KEY = "pdt.threads.min"
        private const val PDT_THREADS_MAX_KEY = "pdt.threads.max"
        private const val THROTTLING_PER_USER_QUERY_LIMIT_KEY = "throttling.per_user_query_limit"
        private const val THROTTLING_PER_USER_QUERY_TIMEOUT_KEY = "throttling.per_user_query_timeout"
        private const val THROTTLING_SCHEDULER_QUERY_LIMIT_KEY = "throttling.scheduler_query_limit"
        private const val THROTTLING_SCHEDULER_QUERY_TIMEOUT_KEY = "throttling.scheduler_query_timeout"
        /**
         * This constant and the last three lack the KEY suffix, but they are used as relative keys
         * in exactly the same way.
         */
        private const val SCHEDULER_THREADS_MAX = "scheduled_plan.executor.threads.max"
        private const val LONG_POLL_TIMEOUT_IN_SECONDS_KEY = "long_poll.timeout_in_seconds"
        private const val LONG_POLL_SLEEP_INTERVAL_IN_SECONDS_KEY = "long_poll.sleep_interval_in_seconds"
        private const val TASK_MONITOR_SLEEP_INTERVAL_IN_SECONDS_KEY = "task_monitor.sleep_interval_in_seconds"
        private const val TASK_MONITOR_ABANDONED_QUERY_IN_SECONDS_KEY = "task_monitor.abandoned_query_in_seconds"
        private const val TASK_MONITOR_STARTUP_INTERVAL_IN_SECONDS_KEY = "task_monitor.startup_interval_in_seconds"

        private const val SCHEDULED_PLAN_UNLIMITED_QUERY_THREADS_MAX =
            "scheduled_plan.executor.unlimited_query.threads.max"
        private const val ALERTS_THREADS_MAX = "alerts.executor.threads.max"
        private const val RENDER_CACHING_THREADS_MAX = "render.caching.threads.max"

        /**
         * Returns null when the optional section is missing. In a present section, a required key
         * that is absent or cannot be converted fails inside getInt or getFloat.
         */
        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = "",
        ): QueryManager? {
            // Builds the section path from the parent prefix and KLASS_KEY, marked optional. The
            // result may be null or empty, and the next line handles both.
            val qmConfigPrefix = Utils.validatedChildPrefix(
                configuration,
                parentPrefix = prefix,
                klassPrefix = KLASS_KEY,
                isOptional = true,
            )
            // With no prefix there is nothing to read, so the result is absent rather than partly
            // filled.
            if (qmConfigPrefix.isNullOrEmpty()) return null
            // The four bounds are held in locals so the validated values are the same ones passed
            // to the constructor. For example, with a resolved prefix of app.query_manager this
            // reads app.query_manager.threads.min.
            val threadsMinValue = configuration.getInt("$qmConfigPrefix.$THREADS_MIN_KEY")
            val threadsMaxValue = configuration.getInt("$qmConfigPrefix.$THREADS_MAX_KEY")
            val pdtThreadsMinValue = configuration.getInt("$qmConfigPrefix.$PDT_THREADS_MIN_KEY")
            val pdtThreadsMaxValue = configuration.getInt("$qmConfigPrefix.$PDT_THREADS_MAX_KEY")
            // validation
            Utils.validateThreadsCount(
                scenario = "Query Manager",
                min = threadsMinValue,
                max = threadsMaxValue,
            )
            // The PDT bounds are checked as their own pair, never against the main pool's bounds.
            Utils.validateThreadsCount(
                scenario = "PDT Regenerator",
                min = pdtThreadsMinValue,
                max = pdtThreadsMaxValue,
            )
            // Remaining keys are read only after both checks return. The alerts, scheduled-plan
            // and render-caching fields come from keys ending in threads.max, though their field
            // names lack Max.
            return QueryManager(
                asyncCacheResultsTime = configuration.getInt("$qmConfigPrefix.$ASYNC_CACHE_RESULTS_TIME_KEY"),
                asyncThreadsMax = configuration.getInt("$qmConfigPrefix.$ASYNC_THREADS_MAX_KEY"),
                threadsMin = threadsMinValue,
                threadsMax = threadsMaxValue,
                pdtThreadsMin = pdtThreadsMinValue,
                pdtThreadsMax = pdtThreadsMaxValue,
                throttlingPerUserQueryLimit = configuration.getInt("$qmConfigPrefix.$THROTTLING_PER_USER_QUERY_LIMIT_KEY"),
                throttlingPerUserQueryTimeout = configuration.getInt("$qmConfigPrefix.$THROTTLING_PER_USER_QUERY_TIMEOUT_KEY"),
                throttlingSchedulerQueryLimit = configuration.getInt("$qmConfigPrefix.$THROTTLING_SCHEDULER_QUERY_LIMIT_KEY"),
                throttlingSchedulerQueryTimeout = configuration.getInt("$qmConfigPrefix.$THROTTLING_SCHEDULER_QUERY_TIMEOUT_KEY"),
                schedulerThreadsMax = configuration.getInt("$qmConfigPrefix.$SCHEDULER_THREADS_MAX"),
                longPollTimeoutInSeconds = configuration.getFloat("$qmConfigPrefix.$LONG_POLL_TIMEOUT_IN_SECONDS_KEY"),
                longPollSleepIntervalInSeconds = configuration.getFloat("$qmConfigPrefix.$LONG_POLL_SLEEP_INTERVAL_IN_SECONDS_KEY"),
                taskMonitorSleepIntervalInSeconds = configuration.getFloat("$qmConfigPrefix.$TASK_MONITOR_SLEEP_INTERVAL_IN_SECONDS_KEY"),
                taskMonitorAbandonedQueryInSeconds = configuration.getFloat("$qmConfigPrefix.$TASK_MONITOR_ABANDONED_QUERY_IN_SECONDS_KEY"),
                taskMonitorStartupIntervalInSeconds = configuration.getFloat("$qmConfigPrefix.$TASK_MONITOR_STARTUP_INTERVAL_IN_SECONDS_KEY"),
                alertsThreads = configuration.getInt("$qmConfigPrefix.$ALERTS_THREADS_MAX"),
                scheduledPlanUnlimitedQueryThreads = configuration.getInt("$qmConfigPrefix.$SCHEDULED_PLAN_UNLIMITED_QUERY_THREADS_MAX"),
                renderCachingThreads = configuration.getInt("$qmConfigPrefix.$RENDER_CACHING_THREADS_MAX")
            )
        }
    }
}
