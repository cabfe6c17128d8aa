/*
 * Keeps job states in one process-wide Caffeine cache, storing each JobState under a key built
 * from the job's signature plus a ":state" suffix. Entries not read or written for a day expire,
 * after which getJobState returns null for that job.
 */
package com.valdavio.maestro.statestore

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.valdavio.maestro.job.JobID
import com.valdavio.maestro.job.JobState
import java.util.concurrent.TimeUnit

/**
 * In-memory state store backed by a cache whose entries expire one day after last access.
 */
object InMemoryStateStore : StateStoreInterface {
    private val cache: Cache<String, Any> = Caffeine.newBuilder()
        .expireAfterAccess(1, TimeUnit.DAYS)
        .build()

    override fun setJobState(jobID: JobID, jobState: JobState) {
        cache.put(makeStateKey(jobID), jobState)
    }

    /**
     * The nullable cast yields null when the key is absent or has expired.
     */
    override fun getJobState(jobID: JobID): JobState? =
        cache.getIfPresent(makeStateKey(jobID)) as JobState?

    override fun deleteState(jobID: JobID) {
        cache.invalidate(makeStateKey(jobID))
        // The job's ":children" entry is removed alongside its state, mirroring the key layout
        // RedisStateStore deletes.
        cache.invalidate(makeChildrenKey(jobID))
    }

    fun deleteAll() {
        cache.invalidateAll()
    }

    private fun makeStateKey(jobID: JobID) = "${jobID.signature}:state"
    private fun makeChildrenKey(jobID: JobID) = "${jobID.signature}:children"
}
