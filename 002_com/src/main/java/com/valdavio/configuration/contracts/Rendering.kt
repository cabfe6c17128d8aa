/*
 * Reads an optional rendering section from a hierarchical configuration into an immutable
 * Rendering value that holds two job-count limits. The companion's create validates the child
 * prefix under the given parent, then reads both integers beneath it.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Rendering private constructor(
    val concurrentRenderJobs: Int,
    val concurrentRenderCachingJobs: Int,
) {
    companion object {
        private const val KLASS_KEY = "rendering"
        private const val CONCURRENT_RENDER_JOBS_KEY = "concurrent_render_jobs"
        private const val CONCURRENT_RENDER_CACHING_JOBS_KEY = "concurrent_render_caching_jobs"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): Rendering? {
            val modifiedPrefix = Utils.validatedChildPrefix(
                configuration = configuration,
                parentPrefix = prefix,
                klassPrefix = KLASS_KEY,
                isOptional = true,
            )

            // A null or empty validated prefix yields null, so callers must handle an absent
            // rendering section.
            if (modifiedPrefix.isNullOrEmpty()) return null

            // getInt throws NoSuchElementException when a key is missing, so a present section
            // must define both counts.
            return Rendering(
                concurrentRenderJobs = configuration.getInt("$modifiedPrefix.$CONCURRENT_RENDER_JOBS_KEY"),
                concurrentRenderCachingJobs = configuration.getInt("$modifiedPrefix.$CONCURRENT_RENDER_CACHING_JOBS_KEY"),
            )
        }
    }
}
