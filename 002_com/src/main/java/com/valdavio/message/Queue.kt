/*
 * Point-to-point queue contract: enqueue with optional priority and ttl, dequeue with optional
 * selector and timeout.
 */
package com.valdavio.message

public interface Queue {
    public fun enqueue(message: Message, priority: Int? = null, ttl: Long? = null)

    public fun dequeue(selector: String?, timeout: Long): Message?

    public fun dequeue(timeout: Long): Message? = dequeue(null, timeout)
}
