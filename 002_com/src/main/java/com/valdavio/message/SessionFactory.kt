/*
 * Opens Session objects and, being AutoCloseable, can be closed with use { } when done.
 */
package com.valdavio.message

public interface SessionFactory : AutoCloseable {
    /**
     * A transacted session delivers and acknowledges only on commit; otherwise each message is
     * acknowledged as it is received.
     */
    public fun createSession(transacted: Boolean = false): Session
}
