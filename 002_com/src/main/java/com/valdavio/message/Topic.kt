/*
 * Publishes messages, with optional priority and ttl, and opens or removes subscriptions by name.
 */
package com.valdavio.message

public interface Topic {
    public fun publish(message: Message, priority: Int? = null, ttl: Long? = null)

    public fun subscribe(durable: Boolean, subscriptionName: String, selector: String? = null): Subscription

    public fun unsubscribe(subscriptionName: String)
}
