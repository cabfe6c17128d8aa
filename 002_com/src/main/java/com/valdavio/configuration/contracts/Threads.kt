/*
 * Holds a single maximum thread count, with no configuration lookup.
 */
package com.valdavio.configuration.contracts

data class Threads (val max: Int)
