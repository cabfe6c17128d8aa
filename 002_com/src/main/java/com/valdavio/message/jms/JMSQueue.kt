/*
 * Implements Queue on a single JMS session and destination. Each enqueue opens and closes its own
 * producer, and each dequeue does the same with a consumer. A null priority or ttl falls back to
 * the values given at construction. Bodies pass through JMSMessageSerializer, so dequeue fails on
 * anything but a TextMessage.
 */
package com.valdavio.message.jms

import com.valdavio.message.Message
import com.valdavio.message.Queue
import javax.jms.DeliveryMode
import javax.jms.Session
import javax.jms.TextMessage

internal class JMSQueue(
    name: String,
    private val persistent: Boolean,
    private val defaultPriority: Int,
    private val defaultTtl: Long,
    private val session: Session
    ) : Queue {
    private val destination: javax.jms.Queue = session.createQueue(name)
    private val serializer = JMSMessageSerializer()

    override fun enqueue(message: Message, priority: Int?, ttl: Long?) {
        val messagePriority = priority ?: defaultPriority
        val messageTtl = ttl ?: defaultTtl

        // The persistent flag applies JMS delivery mode to every message sent through this queue.
        val producer = session.createProducer(destination).apply {
            deliveryMode = if (persistent) DeliveryMode.PERSISTENT else DeliveryMode.NON_PERSISTENT
            setPriority(messagePriority)
            timeToLive = messageTtl
        }

        val jmsMessage = serializer.serialize(session, message)
        producer.send(jmsMessage)
        producer.close()
    }

    override fun dequeue(selector: String?, timeout: Long): Message? {
        val consumer = session.createConsumer(destination, selector)
        // The finally block closes the consumer even when receive throws; receive returns null
        // when the timeout expires, and a timeout of 0 blocks indefinitely.
        val jmsMessage = try {
            consumer.receive(timeout)
        } finally {
            consumer.close()
        }

        return when {
            jmsMessage == null -> null
            jmsMessage !is TextMessage -> error("Failed to deserialize message: Non-TextMessage received")
            else -> serializer.deserialize(jmsMessage)
        }
    }
}
