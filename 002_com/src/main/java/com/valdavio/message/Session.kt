/*
 * Creates queues and topics with default persistence, priority and ttl, and groups their work
 * under commit and rollback; closing the session ends it.
 */
package com.valdavio.message

public interface Session : AutoCloseable {
    public fun createQueue(
        name: String,
        persistent: Boolean = false,
        defaultPriority: Int = DEFAULT_PRIORITY,
        defaultTtl: Long = DEFAULT_TTL
    ): Queue

    public fun createTopic(
        name: String,
        persistent: Boolean = false,
        defaultPriority: Int = DEFAULT_PRIORITY,
        defaultTtl: Long = DEFAULT_TTL
    ): Topic

    public fun commit()

    public fun rollback()

    public companion object {
        public const val DEFAULT_PRIORITY = 4
        // The JMS adapters pass this ttl through, where zero means no expiry.
        public const val DEFAULT_TTL = 0L
    }
}
