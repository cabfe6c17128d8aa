/*
 * Declares the module-internal logger that the Redis client pool writes to.
 */
@file:JvmName("RedissonClientPoolKt")

package com.valdavio.services

import mu.KLogger
import mu.KotlinLogging

internal val logger: KLogger = KotlinLogging.logger("RedissonClientPool")
