/*
 * Adapts a JMS connection and session pair to Session. Queues and topics created here share this
 * one JMS session, so commit and rollback cover all of their sends and receives when the session
 * is transacted.
 */
package com.valdavio.message.jms

import com.valdavio.message.Queue
import com.valdavio.message.Session
import com.valdavio.message.Topic
import javax.jms.Connection

internal class JMSSession(
    val connection: Connection,
    val session: javax.jms.Session
    ) : Session {
    /**
     * The session is closed before the connection that owns it.
     */
    override fun close() {
        session.close()
        connection.close()
    }

    override fun commit() = session.commit()

    override fun rollback() = session.rollback()

    override fun createQueue(name: String, persistent: Boolean, defaultPriority: Int, defaultTtl: Long): Queue {
        return JMSQueue(
            name = name,
            persistent = persistent,
            defaultPriority = defaultPriority,
            defaultTtl = defaultTtl,
            session = session
        )
    }

    override fun createTopic(name: String, persistent: Boolean, defaultPriority: Int, defaultTtl: Long): Topic {
        return JMSTopic(
            name = name,
            persistent = persistent,
            defaultPriority = defaultPriority,
            defaultTtl = defaultTtl,
            session = session
        )
    }
}
