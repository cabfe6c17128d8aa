/*
 * Persists each job's state in Redis as a protobuf-encoded State.JobState written to a Redisson
 * binary stream. Keys are namespaced by instanceIdentifier and the job signature, so several
 * instances can share one Redis server without their keys colliding. The Redisson client is
 * fetched from RedissonClientPool on first use rather than at construction.
 */
package com.valdavio.maestro.statestore

import com.valdavio.maestro.job.JobID
import com.valdavio.maestro.job.JobState
import com.valdavio.maestro.state.proto.State
import com.valdavio.services.RedissonClientPool
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import org.redisson.api.RedissonClient

/**
 * RedisStateStore
 *
 * Implements an in-Redis state store
 *
 * @param redisURL the url for the redis instance managing this state - e.g. "redis://localhost:6379"
 * @param instanceIdentifier a string unique within `redisURL`
 */
class RedisStateStore(
    private val redisURL: String,
    private val instanceIdentifier: String
) : StateStoreInterface {
    
    companion object {
        private const val INPUT_BUFFER_SIZE = 1024 * 1024
        private const val OUTPUT_BUFFER_SIZE = 1024 * 1024
    }
    private val redissonClient: RedissonClient by lazy {
        RedissonClientPool.getClient(redisURL)
    }

    override fun setJobState(jobID: JobID, jobState: JobState) {
        val binaryStream = redissonClient.getBinaryStream(makeStateKey(jobID))
        // Deleting first makes the new message replace any earlier one instead of mixing with its
        // bytes, which matters because parseFrom reads the whole stream.
        binaryStream.delete()
        val outputStream = binaryStream.getOutputStream()

        // Use BufferedOutputStream to have control over outputBufferSize
        BufferedOutputStream(outputStream, OUTPUT_BUFFER_SIZE).use { bufferedOutputStream ->
            State.JobState.newBuilder()
                .setTask(jobState.task)
                .setTs(jobState.ts)
                .build()
                .writeTo(bufferedOutputStream)
        }
    }

    override fun getJobState(jobID: JobID): JobState? {
        val stateKey = makeStateKey(jobID)
        // Checking existence first gives null for an unknown job; parsing an empty stream would
        // instead yield a default proto with an empty task and a ts of zero.
        if (redissonClient.keys.countExists(stateKey) > 0) {
            // key exists
            val binaryStream = redissonClient.getBinaryStream(stateKey)
            val inputStream = binaryStream.getInputStream()

            // Use BufferedInputStream to have control over inputBufferSize
            val state = BufferedInputStream(inputStream, INPUT_BUFFER_SIZE).use { bufferedInputStream ->
                val stateProto = State.JobState.parseFrom(bufferedInputStream)
                JobState(stateProto.task, stateProto.ts)
            }
            return state
        }
        return null
    }

    override fun deleteState(jobID: JobID) {
        // Both the state key and the children key go in a single delete call, and keys that do not
        // exist are ignored.
        redissonClient.keys.delete(makeStateKey(jobID), makeChildrenKey(jobID))
    }

    /**
     * For instance "a" and signature "s", the key is maestro:state:[a]s:state.
     */
    private fun makeStateKey(jobID: JobID) = "maestro:state:[${instanceIdentifier}]${jobID.signature}:state"
    private fun makeChildrenKey(jobID: JobID) = "maestro:state:[${instanceIdentifier}]${jobID.signature}:children"
}
