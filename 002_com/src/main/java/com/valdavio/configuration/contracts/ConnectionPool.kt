/*
 * Plain value holding a pool size; nothing here reads configuration.
 */
package com.valdavio.configuration.contracts

data class ConnectionPool(
    val size: Int,
)
