/*
 * Keeps a Solr index in step with topic messages: a subscriber loop pulls each message and passes
 * it to a handler pool, which parses it into IndexableContent and adds it to Solr as a bean.
 * Consuming starts in the constructor, parse and index failures are logged and skipped, and
 * shutdown stops both pools before closing the session.
 */
package com.valdavio.search

import com.valdavio.message.Message
import com.valdavio.message.Session
import com.valdavio.message.Subscription
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.jms.JMSException
import mu.KotlinLogging
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.common.SolrException

private val logger = KotlinLogging.logger("ContentUpdateListener")
private const val CONTENT_UPDATE_SUBSCRIPTION = "solr_content_subscription"

class ContentUpdateListener (
    private val jmsSession: Session,
    topicName: String,
    subscriberThreadPoolSize: Int,
    handlerThreadPoolSize: Int,
    private val solrClient: SolrClient) {

    internal val subscription: Subscription = jmsSession.createTopic(topicName).subscribe(true, CONTENT_UPDATE_SUBSCRIPTION)
    private val contentUpdateSubscriber: ExecutorService = Executors.newFixedThreadPool(subscriberThreadPoolSize)
    internal val contentUpdateHandler: ExecutorService = Executors.newFixedThreadPool(handlerThreadPoolSize)

    /**
     * Only one task is submitted, so only one subscriber thread runs whatever the pool size. The
     * loop ends when shutdownNow interrupts it, and since only JMSException is caught, any other
     * exception also ends it.
     */
    init {
        contentUpdateSubscriber.execute {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // A null result is skipped and the loop polls again.
                    subscription.consume(0L)?.let {
                        contentUpdateHandler.execute {
                            handleMessage(it)
                        }
                    }
                } catch (ex: JMSException) {
                    logger.warn { "JMSException in ContentUpdateSubscriber, : ${ex.stackTrace.joinToString("\n")}" }
                }
            }
        }
    }

    internal fun handleMessage(message: Message) {
        val indexableContent = try {
            IndexableContent.deserializeFromString(message.data)
        } catch (ex: IOException) {
            logger.error("Failed to process Solr content update: ${message.data}, exception: $ex")
            return
        }
        index(indexableContent)
    }

    private fun index(indexableContent: IndexableContent) {
        val response = try {
            SearchResponse(solrClient.addBean(indexableContent))
        } catch (ex: SolrException) {
            logger.error("Failed to index Solr content: $ex")
            return
        }
        // Any status other than FAILURE counts as success and is only logged at debug level.
        when (response.status) {
            SearchResponse.Status.FAILURE -> {
                logger.warn { "Index failed: ${response.errorMessage}" }
            }
            else -> {
                logger.debug { "Indexed in ${response.duration}ms" }
            }
        }
    }

    /**
     * shutdownNow interrupts the subscriber loop and drops handler tasks not yet started; the
     * session is closed last, after the threads using it are told to stop.
     */
    fun shutdown() {
        contentUpdateSubscriber.shutdownNow()
        contentUpdateHandler.shutdownNow()
        jmsSession.close()
    }
}
