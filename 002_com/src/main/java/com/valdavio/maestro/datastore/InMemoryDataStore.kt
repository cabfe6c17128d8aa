package com.valdavio.maestro.datastore

import com.github.benmanes.caffeine.cache.Caffeine
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Process-wide store that keeps one concurrent map per job ID in a Caffeine cache. A job's map is
 * dropped after a day without access.
 */
object InMemoryDataStore : DataStoreInterface {
    private val cache = Caffeine.newBuilder()
      .expireAfterAccess(1, TimeUnit.DAYS)
      .build<String, ConcurrentHashMap<String, ByteArray>>()

    override fun set(key: JobDataKey, value: ByteArray) {
        // Creates the job's map on the first write, while reads and deletes never create one.
        val jobData = cache.get(key.jobID) { ConcurrentHashMap() }!!
        jobData[key.key] = value
    }

    override fun get(key: JobDataKey): ByteArray? {
        return cache.getIfPresent(key.jobID)?.get(key.key)
    }

    override fun deleteValue(key: JobDataKey) {
        cache.getIfPresent(key.jobID)?.remove(key.key)
    }

    override fun deleteJobData(jobID: String) {
        // Removes the job's whole map at once.
        cache.invalidate(jobID)
    }

    // Drops the data of all jobs
    fun deleteAll() {
        cache.invalidateAll()
    }
}
