/*
 * Groups a single Threads setting into one immutable data value.
 */
package com.valdavio.configuration.contracts

data class Pool(
    val threads: Threads,
)
