/*
 * Holds a job's ID, publish TTL, optional parent, ordered task plan, child IDs, ledger and
 * killed/frozen flags, and converts them to and from a queue message. The public secondary
 * constructor starts a fresh context with a newly created JobID, while fromProto calls the private
 * primary constructor directly to restore saved state. Serialization goes from toProto to protobuf
 * bytes to Base64 text in the message data, with the parent context nested inside. fromMessage
 * reverses that path.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.MaestroJobFrozenException
import com.valdavio.maestro.job.proto.JobContextOuterClass
import com.valdavio.message.Message
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64

@Suppress("MemberVisibilityCanBePrivate", "unused")
data class JobContext private constructor(
    val jobID: JobID,
    val publishTTL: Long = 0,
    val parentContext: JobContext? = null,
    private val _plan: MutableList<String> = mutableListOf(),
    private var _isKilled: Boolean = false,
    private var _isFrozen: Boolean = false,
    private val _childrenIDs: MutableList<JobID> = mutableListOf()
) {

    constructor(
        signature: String? = null,
        publishTTL: Long = 0,
        parentContext: JobContext? = null,
        taskList: List<String> = listOf()
    ) : this(JobID.create(signature), publishTTL, parentContext, mutableListOf(), false, false, mutableListOf()) {
        // The += copies the elements into the new mutable plan, so takeNextTask never changes the
        // caller's taskList.
        this._plan += taskList
    }

    /**
     * The ledger is declared in the body rather than the primary constructor, so the data-class
     * equals, hashCode and copy ignore it; fromProto refills it after construction.
     */
    private val _ledger = mutableListOf<LedgerEntry>()
    /**
     * These getters hand out the backing mutable lists typed as read-only, so holders of a view
     * see later additions and removals.
     */
    val ledger: List<LedgerEntry> get() = _ledger
    val plan: List<String> get() = _plan
    val children: List<JobID> get() = _childrenIDs
    val isKilled: Boolean get() = _isKilled

    fun addLedgerEntry(entry: LedgerEntry) {
        _ledger.add(entry)
    }

    /**
     * Removes and returns the head of the plan: with plan [a, b] it returns a and leaves [b]. An
     * empty plan makes removeAt throw IndexOutOfBoundsException.
     */
    fun takeNextTask(): String {
        return _plan.removeAt(0)
    }

    /**
     * Only the child's ID is kept, and adding the same child twice stores it twice.
     */
    fun addChild(childJob: JobContext) {
        _childrenIDs.add(childJob.jobID)
    }

    fun freeze() {
        _isFrozen = true
    }

    fun thaw() {
        _isFrozen = false
    }

    fun kill() {
        _isKilled = true
    }

    /**
     * Throws MaestroJobFrozenException between freeze() and thaw(), and does nothing otherwise.
     */
    fun assertThawed() {
        if (_isFrozen) throw MaestroJobFrozenException()
    }

    override fun toString(): String = "[${jobID}]"

    companion object {
        private fun toProto(jobContext: JobContext): JobContextOuterClass.JobContext {
            val builder = JobContextOuterClass.JobContext.newBuilder()
                .setJobID(JobID.toProto(jobContext.jobID))
                .setPublishTTL(jobContext.publishTTL)
                .addAllTask(jobContext._plan.map { JobContextOuterClass.Task.newBuilder().setName(it).build() })
                .addAllChildJobID(jobContext._childrenIDs.map { JobID.toProto(it) })
                .addAllLedgerEntry(jobContext._ledger.map { LedgerEntry.toProto(it) })
                .setKilled(jobContext._isKilled)
                .setFrozen(jobContext._isFrozen)

            // Recurses up the parent chain, so each ancestor is embedded whole in the child's
            // protobuf.
            if (jobContext.parentContext !== null) {
                builder.setParentContext(this.toProto(jobContext.parentContext))
            }
            return builder.build()
        }

        private fun fromProto(jobContextProto: JobContextOuterClass.JobContextOrBuilder): JobContext {
            return JobContext(
                jobID = JobID.fromProto(jobContextProto.jobID),
                publishTTL = jobContextProto.publishTTL,
                parentContext = if (jobContextProto.hasParentContext()) fromProto(jobContextProto.parentContext) else null,
                _plan = jobContextProto.taskList.map { task -> task.name }.toMutableList(),
                _isKilled = jobContextProto.killed,
                _isFrozen = jobContextProto.frozen,
                _childrenIDs = jobContextProto.childJobIDList.map { jobIDProto -> JobID.fromProto(jobIDProto) }
                    .toMutableList()
            ).apply {
                // The ledger is not a constructor parameter, so it is restored inside apply on the
                // new instance.
                jobContextProto.ledgerEntryList.forEach { entryProto -> _ledger.add(LedgerEntry.fromProto(entryProto)) }
            }
        }

        /**
         * The enqueue time is read on every call, so two messages built from the same context
         * carry different times.
         */
        private fun messageProperties(jobContext: JobContext) = mapOf(
            "jobID_id" to jobContext.jobID.id,
            "jobID_signature" to jobContext.jobID.signature,
            "enqueueTimeMillis" to System.currentTimeMillis().toString()
        )

        fun toMessage(jobContext: JobContext) = Message(
            data = this.toBase64String(jobContext),
            stringProperties = this.messageProperties(jobContext),
        )

        fun fromMessage(message: Message) = this.fromBase64String(message.data)

        fun toBase64String(jobContext: JobContext): String {
            val byteArrayStream = ByteArrayOutputStream()
            this.toProto(jobContext).writeTo(byteArrayStream)
            return Base64.getEncoder().encodeToString(byteArrayStream.toByteArray())
        }

        /**
         * Base64 decoding throws IllegalArgumentException on malformed text before any protobuf
         * parsing.
         */
        fun fromBase64String(data: String): JobContext {
            val byteArrayInputStream = ByteArrayInputStream(Base64.getDecoder().decode(data))
            return this.fromProto(JobContextOuterClass.JobContext.parseFrom(byteArrayInputStream))
        }
    }
}
