@file:JvmName("MunchKt")

package com.valdavio.munch

import mu.KotlinLogging

/**
 * Logger used by the Munch entrypoint
 */
internal val munchLogger = KotlinLogging.logger {}

/**
 * Sets both the pool size and the number of job loops, one loop per thread.
 */
internal const val WORKER_THREADS = 3

/**
 * The queue name workers wait on. Jobs of this type are the ones Worker.work handles.
 */
internal const val WORKER_RENDER_NAME = "render:job:rendering"
