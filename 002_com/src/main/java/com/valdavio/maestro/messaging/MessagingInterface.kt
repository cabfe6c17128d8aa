/*
 * Routes job messages through named queues and topics on a session the caller supplies, taking
 * every name from namer. Each worker has its own work queue, while the results, parent and
 * analytics destinations are shared. Implementations supply only namer and createSession. Each
 * default method looks up its destination by name on every call and never commits, so the caller
 * owns the session's transaction.
 */
package com.valdavio.maestro.messaging

import com.valdavio.maestro.job.JobID
import com.valdavio.message.Message
import com.valdavio.message.Session

interface MessagingInterface : AutoCloseable {

    val namer: QueueNamer

    fun enqueueWork(session: Session, workerName: String, message: Message) {
        val queue = session.createQueue(namer.workQueueName(workerName), true)
        queue.enqueue(message)
    }

    fun dequeueWork(session: Session, workerName: String): Message {
        val queue = session.createQueue(namer.workQueueName(workerName), true)
        // The result is cast to a non-null Message, so a null or non-Message from dequeue throws
        // instead of being returned.
        return queue.dequeue(0) as Message
    }

    fun enqueueResults(session: Session, message: Message) {
        val queue = session.createQueue(namer.resultsQueueName(), true)
        queue.enqueue(message)
    }

    fun dequeueResults(session: Session): Message {
        val queue = session.createQueue(namer.resultsQueueName(), true)
        return queue.dequeue(0) as Message
    }

    fun enqueueParent(session: Session, message: Message) {
        val queue = session.createQueue(namer.parentQueueName(), true)
        queue.enqueue(message)
    }

    fun dequeueParent(session: Session): Message {
        val queue = session.createQueue(namer.parentQueueName(), true)
        return queue.dequeue(0) as Message
    }


    fun publishResults(session: Session, message: Message) {
        val topic = session.createTopic(namer.resultTopicName(), true)
        topic.publish(message)
    }

    /**
     * [beforeWait] runs once the durable subscription exists, so results it causes aren't missed.
     * The subscription is closed when the session's transaction ends; the caller then
     * unsubscribes it.
     */
    fun waitForResults(session: Session, jobID: JobID, beforeWait: () -> Unit = {}): Message {
        val topic = session.createTopic(namer.resultTopicName(), true)

        // Take care to use correct escaping JMS.
        val subscription = topic.subscribe(true, jobID.toString(), "jobID_signature='${jobID.signature?.replace("'", "''")}'")
        beforeWait()
        return subscription.use { it.consume(0) as Message }
    }

    fun publishAnalytics(session: Session, message: Message) {
        val topic = session.createTopic(namer.analyticsTopicName(), true)
        topic.publish(message)
    }

    fun createSession(): Session
}
