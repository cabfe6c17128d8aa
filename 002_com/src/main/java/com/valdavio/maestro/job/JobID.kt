/*
 * Identifies a job by a random UUID id plus a signature, which is either a ">"-prefixed SHA-1 hex
 * digest of a caller-given string or the id itself. The pipe-joined text from toString is read
 * back by createFromString, and the protobuf pair carries both fields unchanged.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.MaestroInvalidJobID
import com.valdavio.maestro.job.proto.JobIDOuterClass
import java.io.Serializable
import java.security.MessageDigest
import java.util.UUID

data class JobID internal constructor(val id: String, val signature: String = id) : Serializable {
    companion object {
        private const val JOB_SIGNATURE_DIGEST_ALGORITHM = "SHA-1"
        private const val JOB_SIGNATURE_DIGEST_PREFIX = ">"

        /**
         * @param signature signature of the job which this ID represents. It is stored as a
         * prefixed hex digest; when null, the generated id is used as the signature.
         */
        fun create(signature: String?): JobID {
            val id = UUID.randomUUID().toString()
            // Each digest byte becomes two lowercase hex digits, so a 20-byte SHA-1 yields ">"
            // plus 40 characters; the string is encoded as UTF-8 first.
            val internalSignature = signature?.let {
                MessageDigest
                    .getInstance(JOB_SIGNATURE_DIGEST_ALGORITHM)
                    .digest(signature.toByteArray())
                    .fold(JOB_SIGNATURE_DIGEST_PREFIX) { str, it -> str + "%02x".format(it) }
            } ?: id
            return JobID(id, internalSignature)
        }


        @JvmStatic
        fun createFromString(s: String): JobID {
            // Splits at the first pipe only, so "abc|>12|x" gives id "abc" and signature ">12|x";
            // text without a pipe throws MaestroInvalidJobID.
            val splits = s.split('|', limit = 2)
            if (splits.size != 2) {
                throw MaestroInvalidJobID(s)
            }
            return JobID(splits[0], splits[1])
        }

        fun fromProto(jobIDProto: JobIDOuterClass.JobID): JobID =
            JobID(jobIDProto.id, jobIDProto.signature)

        fun toProto(jobID: JobID): JobIDOuterClass.JobID = JobIDOuterClass.JobID.newBuilder()
            .setId(jobID.id)
            .setSignature(jobID.signature)
            .build()
    }

    override fun toString(): String = "$id|$signature"
}
