/*
 * Provides messaging through a broker addressed by an in-VM URL with persistence turned off, using
 * the default queue names.
 */
package com.valdavio.maestro.messaging

import com.valdavio.message.jms.JMSSessionFactory

class InMemoryMessaging(
        brokerName: String = "localhost"
) : MessagingInterface {
    override val namer = SimpleQueueNamer()

    // For in-memory, everything is just on one broker.

    private val brokerURL: String = "vm://$brokerName?broker.persistent=false"
    private val jmsSessionFactory = JMSSessionFactory(brokerURL)

    /**
     * Sessions are transacted, so their sends and receives take effect only when the caller
     * commits.
     */
    override fun createSession() = jmsSessionFactory.createSession(transacted = true)
    override fun close() {
        jmsSessionFactory.close()
    }
}
