/*
 * Reads single job data values from the data store by job ID and key, and decodes them with the
 * protobuf job data serializer. Redis failures become a data-unavailable exception.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.MaestroJobDataUnavailableException
import com.valdavio.maestro.datastore.DataStoreInterface
import com.valdavio.maestro.datastore.JobDataKey
import org.redisson.client.RedisException

internal class ImmutableJobData(
    private val dataStore: DataStoreInterface,
    private val jobID: String
) : ImmutableJobDataInterface {

    /**
     * Each getter delegates to getJobData; a null JobData passes through as null because of the
     * safe calls.
     */
    override fun getByteArray(key: String) = getJobData(key)?.getByteArray()
    override fun getString(key: String) = getJobData(key)?.getString()
    override fun getLong(key: String) = getJobData(key)?.getLong()

    /**
     * The store key is built from the job ID and the requested key. Any exception other than
     * RedisException is rethrown unchanged.
     */
    private fun getJobData(key: String): JobData? {
        return kotlin.runCatching {
            ProtobufJobDataSerializer.deserialize(dataStore.get(JobDataKey(jobID, key)))
        }.getOrElse { exception ->
            when (exception) {
                is RedisException -> {
                    logger.warn { "Exception getting job data: $exception, returning null" }
                    // Callers get MaestroJobDataUnavailableException rather than the Redis error,
                    // which is only logged.
                    throw MaestroJobDataUnavailableException()
                }
                else -> {
                    throw exception
                }
            }
        }
    }
}
