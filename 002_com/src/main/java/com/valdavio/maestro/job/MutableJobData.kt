/*
 * Stages job data writes in memory and writes them to the data store on commit. Each setter checks
 * that the job context is thawed, serializes the value with the protobuf serializer and keeps the
 * bytes in a local map. Getters read that map first and otherwise fall back to an ImmutableJobData
 * view over the same store and job ID. Staged values are therefore visible to getters before
 * commit.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.datastore.DataStoreInterface
import com.valdavio.maestro.datastore.JobDataKey
import org.redisson.client.RedisException

class MutableJobData(
    private val dataStore: DataStoreInterface,
    private val jobContext: JobContext
) : MutableJobDataInterface,
    ImmutableJobDataInterface {
    /**
     * Pending writes by key, held as serialized bytes; setting a key again replaces its earlier
     * value.
     */
    private val byteArrayMap = HashMap<String, ByteArray>()
    private val immutableJobData = ImmutableJobData(dataStore, jobContext.jobID.id)

    override fun getByteArray(key: String): ByteArray? =
        if (byteArrayMap.containsKey(key))
            /**
             * The key is present and map values are non-null, so deserialize cannot return null
             * here.
             */
            ProtobufJobDataSerializer.deserialize(byteArrayMap[key])!!.getByteArray()
        else
            immutableJobData.getByteArray(key)

    override fun getString(key: String): String? =
        if (byteArrayMap.containsKey(key))
            ProtobufJobDataSerializer.deserialize(byteArrayMap[key])!!.getString()
        else
            immutableJobData.getString(key)

    override fun getLong(key: String): Long? =
        if (byteArrayMap.containsKey(key))
            ProtobufJobDataSerializer.deserialize(byteArrayMap[key])!!.getLong()
        else
            immutableJobData.getLong(key)

    override fun setByteArray(key: String, value: ByteArray) {
        setJobData(key, ByteArrayJobData(value))
    }

    override fun setString(key: String, value: String) {
        setJobData(key, StringJobData(value))
    }

    override fun setLong(key: String, value: Long) {
        setJobData(key, LongJobData(value))
    }

    override fun deleteJobData() {
        jobContext.assertThawed()
        // Drops only the pending writes; values already in the data store are still readable
        // through the fallback.
        byteArrayMap.clear()
    }

    /**
     * Redis failures are logged and rethrown; keys written before the failure stay stored.
     */
    override fun commit() {
        try {
            // The buffer is not cleared afterwards, so a second commit writes every staged key
            // again.
            byteArrayMap.forEach { (k, v) ->
                dataStore.set(JobDataKey(jobContext.jobID.id, k), v)
            }
        } catch (redisException: RedisException) {
            logger.warn { "Unable to write job data: $redisException" }
            throw redisException
        }
    }

    private fun setJobData(key: String, value: JobData) {
        jobContext.assertThawed()
        // Serializing at set time means commit only copies bytes to the store.
        byteArrayMap[key] = ProtobufJobDataSerializer.serialize(value)
    }
}
