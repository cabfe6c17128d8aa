@file:JvmName("RedisDataStoreKt")

package com.valdavio.maestro.datastore

import mu.KotlinLogging

/**
 * Logger used by RedisDataStore, separate from the com.valdavio.maestro package logger.
 */
internal val logger = KotlinLogging.logger {}
