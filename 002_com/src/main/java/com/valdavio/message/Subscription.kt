/*
 * Pull-based topic subscription: consume waits up to timeout for one message, possibly null.
 */
package com.valdavio.message

public interface Subscription : AutoCloseable {
    public fun consume(timeout: Long): Message?
}
