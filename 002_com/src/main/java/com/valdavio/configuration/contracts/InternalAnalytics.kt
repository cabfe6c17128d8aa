/*
 * Holds the analytics connection file, pool and retention days; it is built directly, without
 * create.
 */
package com.valdavio.configuration.contracts

data class InternalAnalytics(
    val connectionFile: String,
    val connectionPool: ConnectionPool,
    val retentionDays: Int
)
