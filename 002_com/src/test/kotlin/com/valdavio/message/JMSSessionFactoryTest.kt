/*
 * Exercises JMSSessionFactory over an embedded, non-persistent broker created by its vm URL. The
 * cases are queue send and receive with selectors and typed properties, transacted sessions that
 * hold sends until commit and redeliver on rollback, and durable versus plain topic subscriptions.
 * One factory per class instance is closed after all tests, and each test opens its own sessions
 * with use.
 */
package com.valdavio.message

import com.valdavio.message.jms.JMSSessionFactory
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JMSSessionFactoryTest {
    /**
     * The vm URL starts a broker inside this JVM with persistence and JMX off.
     */
    private val factory = JMSSessionFactory("vm://jmstest?broker.persistent=false&broker.useJmx=false", "jms-test")

    @AfterAll
    fun close() = factory.close()

    @Test
    fun `queue delivers the message the selector picks, with its properties`() {
        factory.createSession().use { session ->
            val queue = session.createQueue("q.selector")
            queue.enqueue(Message("a", stringProperties = mapOf("kind" to "a")))
            queue.enqueue(Message("b", intProperties = mapOf("n" to 7), stringProperties = mapOf("kind" to "b")))

            // The selector skips "a" although it was enqueued first, and "b" arrives with both its
            // int and string properties.
            val b = queue.dequeue("kind = 'b'", 1000)!!
            assertEquals("b", b.data)
            assertEquals(mapOf("n" to 7), b.intProperties)
            assertEquals(mapOf("kind" to "b"), b.stringProperties)
            // Without a selector the skipped "a" comes next, after which the queue is empty and
            // dequeue returns null once its wait ends.
            assertEquals("a", queue.dequeue(1000)!!.data)
            assertNull(queue.dequeue(100))
        }
    }

    @Test
    fun `transacted session sends on commit and redelivers on rollback`() {
        factory.createSession(transacted = true).use { producer ->
            factory.createSession(transacted = true).use { consumer ->
                producer.createQueue("q.tx").enqueue(Message("job"))
                val queue = consumer.createQueue("q.tx")
                // Nothing arrives yet because the send sits in the producer's open transaction
                // until commit.
                assertNull(queue.dequeue(200))
                producer.commit()

                assertEquals("job", queue.dequeue(1000)!!.data)
                // Rolling back the consumer's receive returns the message to the queue, and its
                // next delivery sets redeliveredHint.
                consumer.rollback()
                assertTrue(queue.dequeue(1000)!!.redeliveredHint)
                // Committing acknowledges the redelivered copy, so the queue is then empty.
                consumer.commit()
                assertNull(queue.dequeue(100))
            }
        }
    }

    @Test
    fun `durable subscription keeps selected messages while closed, plain one only while open`() {
        factory.createSession().use { session ->
            val topic = session.createTopic("t.results")
            // Opening and closing a durable subscriber registers the name "durable" with selector
            // id = 2, so matching messages are kept while nobody listens.
            topic.subscribe(true, "durable", "id = 2").close()
            val plain = topic.subscribe(false, "plain")

            topic.publish(Message("one", intProperties = mapOf("id" to 1)))
            topic.publish(Message("two", intProperties = mapOf("id" to 2)))
            // The plain subscriber has no selector and receives "one" while open.
            assertEquals("one", plain.consume(1000)!!.data)
            plain.close()

            // Reopening with the same name and selector yields "two", kept while closed, while
            // "one" was filtered out by the selector.
            topic.subscribe(true, "durable", "id = 2").use { durable ->
                assertEquals("two", durable.consume(1000)!!.data)
                assertNull(durable.consume(100))
            }
            // Unsubscribing removes the durable record, so "three" is kept for nobody and the new
            // subscription under that name starts empty.
            topic.unsubscribe("durable")
            topic.publish(Message("three", intProperties = mapOf("id" to 2)))
            topic.subscribe(true, "durable", "id = 2").use { assertNull(it.consume(200)) }
        }
    }
}
