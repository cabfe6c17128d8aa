/*
 * Maps rendering.concurrent_render_jobs to the option name concurrent_render_jobs.
 */
package com.valdavio.configuration.common

object RenderingOptions {
    val configurationMap = mapOf(
        "rendering.concurrent_render_jobs" to "concurrent_render_jobs"
    )
}
