/*
 * Converts JobData values to and from protobuf JobData message bytes, using one message field per
 * value type: bytes, string or integer.
 */
package com.valdavio.maestro.job

import com.google.protobuf.ByteString
import com.valdavio.maestro.job.proto.JobDataOuterClass

internal object ProtobufJobDataSerializer {

    fun serialize(jobData: JobData): ByteArray {
        // This when has no else branch, so adding a JobData subtype requires a new branch here
        // before the code compiles.
        return when (jobData) {
            is ByteArrayJobData -> newBuilder()
                    .setBytes(ByteString.copyFrom(jobData.getByteArray()))
            is StringJobData -> newBuilder()
                    .setString(jobData.getString())
            is LongJobData -> newBuilder()
                    .setInteger(jobData.getLong())
            is InvalidJobData -> throw Exception("Cannot serialize invalid JobData")
        }
                .build().toByteArray()
    }

    fun deserialize(bytes: ByteArray?): JobData? {
        if (bytes == null) return null

        // Malformed bytes make parseFrom throw instead of producing InvalidJobData.
        val jobDataMessage = JobDataOuterClass.JobData.parseFrom(bytes)
        // Example: the bytes from LongJobData(5) have the INTEGER case set and come back as
        // LongJobData(5). A message with no field set yields InvalidJobData.
        when (jobDataMessage.valueCase) {
            JobDataOuterClass.JobData.ValueCase.BYTES -> return ByteArrayJobData(
                    jobDataMessage.bytes.toByteArray())
            JobDataOuterClass.JobData.ValueCase.STRING -> return StringJobData(jobDataMessage.string)
            JobDataOuterClass.JobData.ValueCase.INTEGER -> return LongJobData(jobDataMessage.integer)
            else -> {}
        }
        return InvalidJobData()
    }

    private fun newBuilder(): JobDataOuterClass.JobData.Builder = JobDataOuterClass.JobData.newBuilder()
}
