/*
 * Builds Sessions from a pooled ActiveMQ connection factory, which is started at construction and
 * allows at most MAX_REDELIVERIES redeliveries. Each createSession opens a connection tagged with
 * this factory's clientID, starts it and wraps a new JMS session. close stops the pool.
 */
package com.valdavio.message.jms

import com.valdavio.message.Session
import com.valdavio.message.SessionFactory
import java.util.UUID
import org.apache.activemq.ActiveMQConnectionFactory
import org.apache.activemq.RedeliveryPolicy
import org.apache.activemq.pool.PooledConnectionFactory

public class JMSSessionFactory(
    brokerUrl: String,
    public val clientID: String = UUID.randomUUID().toString()
) : SessionFactory {
    private val connectionFactory: PooledConnectionFactory

    init {
        val nonPooledConnFactory = ActiveMQConnectionFactory(brokerUrl).also {
            it.redeliveryPolicy = RedeliveryPolicy().also {
                it.maximumRedeliveries = MAX_REDELIVERIES
            }
        }
        connectionFactory = PooledConnectionFactory(nonPooledConnFactory)
        connectionFactory.start()
    }

    override fun createSession(transacted: Boolean): Session {
        // JMS ignores the acknowledge mode when transacted is true, so CLIENT_ACKNOWLEDGE matters
        // only in name; non-transacted sessions use AUTO_ACKNOWLEDGE.
        val mode = if (transacted) javax.jms.Session.CLIENT_ACKNOWLEDGE else javax.jms.Session.AUTO_ACKNOWLEDGE
        val connection = connectionFactory.createConnection().also {
            // Every connection from this factory gets the same clientID, which durable
            // subscriptions are keyed by.
            it.clientID = clientID
            // Consumers receive no messages until the connection is started.
            it.start()
        }
        val session = connection.createSession(transacted, mode)
        return JMSSession(connection, session)
    }

    override fun close() = connectionFactory.stop()

    public companion object {
        public const val MAX_REDELIVERIES = 6
    }
}
