@file:JvmName("MaestroKt")

package com.valdavio.maestro

import mu.KotlinLogging

/**
 * Logger for the com.valdavio.maestro package, visible across this module.
 */
internal val logger = KotlinLogging.logger {}
