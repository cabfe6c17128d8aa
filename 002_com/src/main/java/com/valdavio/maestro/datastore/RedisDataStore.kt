package com.valdavio.maestro.datastore

import com.valdavio.crypt.CryptAPI
import com.valdavio.services.RedissonClientPool
import org.redisson.api.RedissonClient

/**
 * Stores each job as one Redis map named from the tenant identifier and the job ID. Every value is
 * encrypted with the crypt object, which is also passed the field name's bytes.
 */
class RedisDataStore(
  val redisUrl: String,
  private val instanceIdentifier: String,
  private val crypt: CryptAPI
) : DataStoreInterface {
    /**
     * Created on first use, so constructing the store opens no connection.
     */
    private val redissonClient: RedissonClient by lazy {
        logger.info { "Getting RedissonClient for $redisUrl" }
        RedissonClientPool.getClient(redisUrl)
    }

    override fun set(key: JobDataKey, value: ByteArray) {
        val jobData = redissonClient.getMap<String, ByteArray>(makeRedisMapKeyFromJobID(key))
        // get passes the same field-name bytes when decrypting this value.
        jobData[key.key] = crypt.encryptBytes(key.key.toByteArray(), value)
    }

    override fun get(key: JobDataKey): ByteArray? {
        val jobData = redissonClient.getMap<String, ByteArray>(makeRedisMapKeyFromJobID(key))
        val encrypted = jobData[key.key] ?: return null
        // A decryption failure is logged and returned as null, just like a missing field.
        try { return crypt.decryptBytes(key.key.toByteArray(), encrypted) } catch (e: Exception) {
            logger.error("Failed to decrypt value for $key, e: ${e.message}")
        }
        return null
    }

    override fun deleteValue(key: JobDataKey) {
        val jobData = redissonClient.getMap<String, ByteArray>(makeRedisMapKeyFromJobID(key))
        jobData.remove(key.key)
    }

    override fun deleteJobData(jobID: String) {
        // Deletes the entire Redis map, for example maestro:data:tenantA|job42 for tenant tenantA
        // and job job42.
        redissonClient.keys.delete(makeRedisMapKeyFromString(jobID))
    }

    private fun makeRedisMapKeyFromString(jobID: String): String {
        return "maestro:data:$instanceIdentifier|$jobID"
    }

    private fun makeRedisMapKeyFromJobID(key: JobDataKey): String {
        return "maestro:data:$instanceIdentifier|${key.jobID}"
    }
}
