/*
 * Records job history as typed ledger entries, each with a millisecond timestamp, and converts
 * them to and from a protobuf message holding one oneof case per subclass. toProto picks the case
 * from the Kotlin type, and fromProto reverses it from valueCase. Both copy ts separately from the
 * payload, so it survives a round trip.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.job.proto.JobIDOuterClass
import com.valdavio.maestro.job.proto.LedgerEntryOuterClass
import com.valdavio.maestro.job.proto.LedgerEntryOuterClass.LedgerEntry.ValueCase.*
import java.text.SimpleDateFormat
import java.util.Date

/**
 * ts is mutable so that fromProto can replace the construction-time default with the stored value.
 */
sealed class LedgerEntry(var ts: Long = System.currentTimeMillis()) {
    override fun toString(): String =
        SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSSS X").format(Date(ts)).toString() +
                " : "

    companion object {
        /**
         * Sets exactly one oneof field for the entry's subclass; entries without data set an empty
         * message so that the case is still recorded.
         */
        internal fun toProto(entry: LedgerEntry): LedgerEntryOuterClass.LedgerEntry {
            val builder = LedgerEntryOuterClass.LedgerEntry.newBuilder()
            when (entry) {
                is LedgerEntryEnqueueTask -> {
                    builder.setEnqueueTask(
                        LedgerEntryOuterClass.LedgerEntryEnqueueTask.newBuilder()
                            .setTask(entry.task)
                    )
                }
                is LedgerEntryDequeueTask -> {
                    builder.setDequeueTask(
                        LedgerEntryOuterClass.LedgerEntryDequeueTask.newBuilder()
                            .setTask(entry.task)
                    )
                }
                is LedgerEntryCommitTask -> {
                    builder.setCommitTask(
                        LedgerEntryOuterClass.LedgerEntryCommitTask.newBuilder()
                            .setTask(entry.task)
                    )
                }
                is LedgerEntryCreateChild -> {
                    // Builds the child id inline with the same id and signature fields as
                    // JobID.toProto.
                    builder.setCreateChild(
                        LedgerEntryOuterClass.LedgerEntryCreateChild.newBuilder()
                            .setTask(entry.task)
                            .setChildID(
                                JobIDOuterClass.JobID.newBuilder()
                                    .setId(entry.childID.id)
                                    .setSignature(entry.childID.signature)
                            )
                    )
                }
                is LedgerEntryKilled -> {
                    builder.setKilled(LedgerEntryOuterClass.LedgerEntryKilled.newBuilder())
                }
                is LedgerEntryEOL -> {
                    builder.setEol(LedgerEntryOuterClass.LedgerEntryEOL.newBuilder())
                }
                is LedgerEntryPublished -> {
                    builder.setPublished(LedgerEntryOuterClass.LedgerEntryPublished.newBuilder())
                }
                is LedgerEntryReceivedResults -> {
                    builder.setReceivedResults(LedgerEntryOuterClass.LedgerEntryReceivedResults.newBuilder())
                }
                is LedgerEntryAborted -> {
                    builder.setAborted(LedgerEntryOuterClass.LedgerEntryAborted.newBuilder())
                }
                is LedgerEntryPollParent -> {
                    builder.setPollParent(LedgerEntryOuterClass.LedgerEntryPollParent.newBuilder())
                }
                is LedgerEntryInternalError -> {
                    builder.setInternalError(
                        LedgerEntryOuterClass.LedgerEntryInternalError.newBuilder()
                            .setMsg(entry.msg)
                    )
                }
            }
            // The timestamp sits outside the oneof and is copied for every subclass after the
            // payload is chosen.
            builder.ts = entry.ts
            return builder.build()
        }

        /**
         * Constructing a subclass stamps the current time, so the also block overwrites it; for
         * example, enqueue "build" stored with ts 1000 reads back as
         * LedgerEntryEnqueueTask("build") with ts 1000.
         */
        internal fun fromProto(ledgerEntry: LedgerEntryOuterClass.LedgerEntry): LedgerEntry =
            when (ledgerEntry.valueCase) {
                ENQUEUETASK -> LedgerEntryEnqueueTask(ledgerEntry.enqueueTask.task)
                DEQUEUETASK -> LedgerEntryDequeueTask(ledgerEntry.dequeueTask.task)
                COMMITTASK -> LedgerEntryCommitTask(ledgerEntry.commitTask.task)
                CREATECHILD -> LedgerEntryCreateChild(ledgerEntry.createChild.task, JobID.fromProto(ledgerEntry.createChild.childID))
                KILLED -> LedgerEntryKilled()
                EOL -> LedgerEntryEOL()
                PUBLISHED -> LedgerEntryPublished()
                RECEIVEDRESULTS -> LedgerEntryReceivedResults()
                ABORTED -> LedgerEntryAborted()
                POLLPARENT -> LedgerEntryPollParent()
                INTERNALERROR -> LedgerEntryInternalError(ledgerEntry.internalError.msg)
                // A message with no oneof case set cannot map to any subclass, so it throws
                // InvalidLedgerEntry with the case name.
                VALUE_NOT_SET, null -> throw InvalidLedgerEntry(ledgerEntry.valueCase.toString())
            }.also {
                it.ts = ledgerEntry.ts
            }
    }
}
