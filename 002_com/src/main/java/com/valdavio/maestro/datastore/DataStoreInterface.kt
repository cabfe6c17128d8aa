/*
 * Contract for per-job byte storage, addressed by job ID and field key.
 */
package com.valdavio.maestro.datastore

interface DataStoreInterface {

    fun set(key: JobDataKey, value: ByteArray)

    fun get(key: JobDataKey): ByteArray?

    fun deleteValue(key: JobDataKey)

    fun deleteJobData(jobID: String)
}
