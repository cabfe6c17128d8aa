package com.valdavio.maestro.datastore

/**
 * Addresses one value by its owning job ID and its field within that job.
 */
data class JobDataKey(val jobID: String, val key: String)
