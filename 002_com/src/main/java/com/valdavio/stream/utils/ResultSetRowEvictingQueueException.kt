/*
 * Open IllegalArgumentException base type for evicting-queue errors, carrying only a message.
 */
package com.valdavio.stream.utils

open class ResultSetRowEvictingQueueException(msg: String) : IllegalArgumentException(msg)
