package com.valdavio.maestro.statestore

/**
 * HellToolJobState
 *
 * This `data` class provides objects for our data model to return.
 */
data class HellToolJobState(val task: String, val ts: Long)
