/*
 * Wraps a JMS MessageConsumer as a Subscription and converts each received TextMessage through
 * JMSMessageSerializer.
 */
package com.valdavio.message.jms

import com.valdavio.message.Message
import com.valdavio.message.Subscription
import javax.jms.MessageConsumer
import javax.jms.TextMessage

internal class JMSSubscription(private val subscriber: MessageConsumer) : Subscription {
    val serializer = JMSMessageSerializer()

    override fun close() = subscriber.close()

    override fun consume(timeout: Long): Message? {
        // A timeout of 0 blocks until a message arrives; otherwise null means the wait expired.
        val jmsMessage = subscriber.receive(timeout)

        return when {
            jmsMessage == null -> null
            jmsMessage !is TextMessage -> error("Failed to deserialize message: Non-TextMessage received")
            else -> serializer.deserialize(jmsMessage)
        }
    }
}
