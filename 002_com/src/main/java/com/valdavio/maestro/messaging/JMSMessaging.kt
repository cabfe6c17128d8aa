/*
 * Works like the in-memory variant, but the caller supplies the broker URL and queue namer, and
 * sessions are transacted.
 */
package com.valdavio.maestro.messaging

import com.valdavio.message.jms.JMSSessionFactory

class JMSMessaging(
        brokerURL: String,
        override val namer: QueueNamer
) : MessagingInterface {

    private val jmsSessionFactory = JMSSessionFactory(brokerURL)

    override fun createSession() = jmsSessionFactory.createSession(transacted = true)
    override fun close() {
        jmsSessionFactory.close()
    }
}
