package com.valdavio.crypt.gcm

import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger

object IVNonceGenerator {
    private const val IV_RANDOM_BYTES = 8
    private const val IV_NONCE_COUNTER_BYTES = 4

    // The secure random instance
    private val SECURE_RANDOM = SecureRandom()

    // Counter part of the IV
    private val NONCE_COUNTER = AtomicInteger(0)

    /**
     * Returns 12 bytes, the 96-bit IV size GCM handles without extra hashing.
     */
    fun generate(): ByteArray {
        // Create a cryptographically random 64bit number
        val ivRandomPart = ByteArray(IV_RANDOM_BYTES)
        SECURE_RANDOM.nextBytes(ivRandomPart)

        // Create an 96bit IV + nonce
        val ivNonceBuffer = ByteBuffer.allocate(IV_RANDOM_BYTES + IV_NONCE_COUNTER_BYTES)

        // The counter portion is 32 bits, so it wraps around after about 4 billion IVs.

        // Add 4 bytes of counter
        ivNonceBuffer.putInt(NONCE_COUNTER.incrementAndGet())

        // Add 8 bytes of random
        ivNonceBuffer.put(ivRandomPart)

        // Return the nonce
        return ivNonceBuffer.array()
    }
}
