/*
 * Keeps each job's values as one String-to-ByteArray map, stored in the supplied cache under the
 * bare job ID. Every write or delete therefore reads the whole map, changes it and stores it back.
 */
package com.valdavio.maestro.datastore

/*
Implementation of DataStoreInterface to use with HellTool.

Arguments:
  cache - implements the HellToolDataStoreCacheInterface interface

Note: data is not encrypted when stored in the data store, so be careful.
*/
class HellToolDataStore(
  private val cache: HellToolDataStoreCacheInterface
) : DataStoreInterface {

    override fun set(key: JobDataKey, value: ByteArray) {
        val cacheKey = makeCacheKey(key)
        // A missing entry starts as an empty map, and the cast expects the cache to hold only maps
        // written here.
        val jobData = (cache.getEntry(cacheKey) ?: mutableMapOf<String, ByteArray>()) as MutableMap<String, ByteArray>
        jobData[key.key] = value
        cache.setEntry(cacheKey, jobData)
    }

    override fun get(key: JobDataKey): ByteArray? {
        return try {
            val cacheKey = makeCacheKey(key)
            val jobData = (cache.getEntry(cacheKey) ?: mutableMapOf<String, ByteArray>())
              as MutableMap<String, ByteArray>
            jobData[key.key]
        } catch (e: Exception) {
            null
        }
    }

    override fun deleteJobData(jobID: String) {
        cache.deleteEntry(makeCacheKey(jobID))
    }

    override fun deleteValue(key: JobDataKey) {
        val cacheKey = makeCacheKey(key)
        val jobData = (cache.getEntry(cacheKey) ?: mutableMapOf<String, ByteArray>()) as MutableMap<String, ByteArray>
        jobData.remove(key.key)
        // The map is written back even when the key was not present.
        cache.setEntry(cacheKey, jobData)
    }

    private fun makeCacheKey(key: JobDataKey): String {
        return key.jobID
    }

    private fun makeCacheKey(key: String): String {
        return key
    }
}
