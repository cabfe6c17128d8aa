/*
 * Holds the package-level logger that WorkerJob uses for its debug messages.
 */
package com.valdavio.maestro.job

import mu.KLogger
import mu.KotlinLogging

val logger: KLogger = KotlinLogging.logger {}
