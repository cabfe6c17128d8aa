/*
 * Publish-subscribe counterpart of JMSQueue on a shared JMS session. publish opens and closes a
 * producer per call, using the same priority and ttl fallbacks. subscribe returns a long-lived
 * consumer wrapped in JMSSubscription, which the caller must close.
 */
package com.valdavio.message.jms

import com.valdavio.message.Message
import com.valdavio.message.Subscription
import com.valdavio.message.Topic
import javax.jms.DeliveryMode
import javax.jms.Session

internal class JMSTopic(
    name: String,
    private val persistent: Boolean,
    private val defaultPriority: Int,
    private val defaultTtl: Long,
    private val session: Session
    ) : Topic {
    private val destination: javax.jms.Topic = session.createTopic(name)
    private val serializer = JMSMessageSerializer()

    override fun publish(message: Message, priority: Int?, ttl: Long?) {
        val messagePriority = priority ?: defaultPriority
        val messageTtl = ttl ?: defaultTtl

        val producer = session.createProducer(destination).apply {
            deliveryMode = if (persistent) DeliveryMode.PERSISTENT else DeliveryMode.NON_PERSISTENT
            setPriority(messagePriority)
            timeToLive = messageTtl
        }

        val jmsMessage = serializer.serialize(session, message)
        producer.send(jmsMessage)
        producer.close()
    }

    override fun subscribe(durable: Boolean, subscriptionName: String, selector: String?): Subscription {
        val consumer = if (durable) {
            // A durable subscriber is identified by subscriptionName together with the
            // connection's client ID and keeps messages while it is disconnected; false leaves
            // noLocal off, so messages published on this connection are still delivered.
            session.createDurableSubscriber(destination, subscriptionName, selector, false)
        } else {
            // subscriptionName is unused for non-durable subscriptions.
            session.createConsumer(destination, selector)
        }
        return JMSSubscription(consumer)
    }

    override fun unsubscribe(subscriptionName: String) = session.unsubscribe(subscriptionName)
}
