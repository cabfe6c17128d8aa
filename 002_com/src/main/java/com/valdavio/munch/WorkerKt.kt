/*
 * Logger and shared names used by Worker: the finalizer job name and the target URL variable.
 */
@file:JvmName("WorkerKt")

package com.valdavio.munch

import mu.KotlinLogging

internal val workerLogger = KotlinLogging.logger {}
const val WORKER_FINALIZER_NAME = "render:job:finalizer"

internal const val TARGET_URL_ENV_KEY = "LOOKER_MUNCH_TARGET_URL"
