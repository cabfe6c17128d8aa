/*
 * Wraps a Solr client for searching and maintaining the content index, and owns a JMS topic
 * listener that is created at construction and stopped by shutdown. query assembles the text,
 * filter and boost parameters from private helpers. index, commit, dropIndex and deleteContent
 * change the index directly, while publishContent sends serialized content to the configured topic
 * instead. Each Solr operation runs through safeSolrCall, which turns a SolrException into a
 * failure SearchResponse, and the result is then logged according to its status.
 */
package com.valdavio.search

import com.valdavio.message.Message
import com.valdavio.message.jms.JMSSessionFactory
import java.io.IOException
import javax.jms.JMSException
import mu.KotlinLogging
import org.apache.solr.client.solrj.SolrClient
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.util.ClientUtils
import org.apache.solr.common.SolrException
import org.apache.solr.common.params.CommonParams

private val logger = KotlinLogging.logger("Search")

/**
 * Multiplier for curated documents in the boost function; NO_BOOST_FACTOR leaves the score
 * unchanged.
 */
private const val CURATED_BOOST_FACTOR = 1.2

private const val NO_BOOST_FACTOR = 1

/**
 * Weight on text_ngrams in qf, so a match there counts less than a match in text.
 */
private const val NGRAM_BOOST_FACTOR = 0.8

/**
 * With this default userId, the access filter matches userAccessIds:-1 and the owner check
 * compares ownerId to "-1".
 */
private const val NO_USER_ID = -1

class Search(
    private val solrClient: SolrClient,
    brokerUrl: String,
    config: com.valdavio.configuration.contracts.Search
) {
    private val topicName = config.contentUpdateTopic
    private val jmsSessionFactory = JMSSessionFactory(brokerUrl)
    /**
     * Created during construction with a session from jmsSessionFactory and the same Solr client
     * used here.
     */
    private val contentUpdateListener =
        ContentUpdateListener(
            jmsSessionFactory.createSession(),
            topicName,
            config.contentUpdateSubscriberThreadPoolSize,
            config.contentUpdateHandlerThreadPoolSize,
            solrClient
        )

    fun shutdown() {
        // The listener is stopped before the factory that supplied its session is closed.
        contentUpdateListener.shutdown()
        jmsSessionFactory.close()
    }

    fun query(
        queryStr: String,
        types: Array<TypeFilter> = arrayOf(),
        userId: Int = NO_USER_ID,
        groupIds: Collection<Int>,
        bypassAccessControls: Boolean = false,
        start: Int = 0,
        limit: Int = 10
    ): SearchResponse {
        logger.debug { "Issuing search query" }

        // As a worked value, the view boost for 100 views is 0.3 × log(100) + 1 = 1.6 with Solr's
        // base-10 log.
        val query = SolrQuery().apply {
            set(CommonParams.Q, formSolrQueryString(queryStr))
            set(CommonParams.START, start)
            set(CommonParams.ROWS, limit)
            // Every query excludes documents whose soft_deleted field is not false.
            addFilterQuery("soft_deleted:false")
            if (types.isNotEmpty()) {
                // For filters named A and B this yields type:(a b).
                val filterString = types.joinToString(" ", "(", ")") { it.name.lowercase() }
                addFilterQuery("type:$filterString")
            }
            // When bypassAccessControls is false, hits are limited to what userId and groupIds may
            // see.
            if (!bypassAccessControls) {
                addFilterQuery(formAccessControlFilterQuery(userId, groupIds))
            }
            add("qf", "text text_ngrams^$NGRAM_BOOST_FACTOR")

            // Rank curated content above uncurated in scoring.
            add("boost", formCuratedBoostFunction(userId))

            // Boost documents that have had more views; no views count as one, whose boost is 1.
            add("boost", "linear(log(max(viewCount,1)), .3, 1)")
        }

        // A SolrException thrown by the query becomes a failure response, which the also block
        // then logs with its errorMessage.
        return safeSolrCall {
            val solrResponse = solrClient.query(query)
            logger.debug { "Response from Solr: $solrResponse" }
            SearchResponse(solrResponse)
        }.also {
            when (it.status) {
                SearchResponse.Status.FAILURE -> logger.warn { "Search failed: ${it.errorMessage}" }
                else -> logger.debug { "Search finished with ${it.results.size} documents in ${it.duration}ms" }
            }
        }
    }

    /**
     * The bean is added without a commit; commit() is a separate call.
     */
    fun index(indexableContent: IndexableContent) =
        logger.debug { "Indexing a single document" }.let {
            safeSolrCall {
                solrClient.addBean(indexableContent).let { response ->
                    SearchResponse(response)
                }
            }.also {
                when (it.status) {
                    SearchResponse.Status.FAILURE -> logger.warn { "Index failed: ${it.errorMessage}" }
                    else -> logger.debug { "Document was added to index in ${it.duration}ms" }
                }
            }
        }

    fun publishContent(indexableContent: IndexableContent): SearchResponse {
        // The try is an expression; on IOException the function returns early with a failure
        // response and opens no session.
        val msg: Message = try {
            Message(indexableContent.serializeToString())
        } catch (e: IOException) {
            logger.warn { "publishContent operation failed to serialize content: ${e.message}" }
            return SearchResponse(e)
        }

        try {
            // A new session is opened and closed for each publish.
            val session = jmsSessionFactory.createSession(false)
            val topic = session.createTopic(topicName, true)
            topic.publish(msg)
            session.close()
        } catch (e: JMSException) {
            logger.warn { "publishContent operation failed to publish message: ${e.message}" }
            return SearchResponse(e)
        }
        return SearchResponse(SearchResponse.Status.SUCCESS, -1, SearchResponse.Type.PUBLISH)
    }

    fun commit() =
        logger.debug { "Committing to Solr Index" }.let {
            safeSolrCall {
                SearchResponse(solrClient.commit())
            }.also {
                when (it.status) {
                    SearchResponse.Status.FAILURE -> logger.warn { "Commit failed: ${it.errorMessage}" }
                    else -> logger.debug { "Committed in ${it.duration}ms" }
                }
            }
        }

    fun dropIndex() =
        logger.debug { "Dropping Index" }.let {
            // The *:* query matches every document, and the nested commit() commits the delete;
            // dropIndex returns the commit's response and discards the delete's.
            safeSolrCall {
                solrClient.deleteByQuery("*:*")
                commit()
            }.also {
                when (it.status) {
                    SearchResponse.Status.FAILURE -> logger.warn { "Drop Index failed: ${it.errorMessage}" }
                    else -> logger.debug { "Index dropped in ${it.duration}ms" }
                }
            }
        }

    fun alive() =
        try {
            // A ping status of 0 means success; only a SolrException becomes false, and other
            // exceptions reach the caller.
            solrClient.ping().status == 0
        } catch (e: SolrException) {
            logger.warn { "Solr alive check failed: ${e.message} \n ${e.stackTraceToString()}" }
            false
        }

    fun deleteContent(uniqueId: String) =
        logger.debug { "Removing deleted content" }.let {
            safeSolrCall {
                // Escaping makes the id match literally, so a:b becomes uniqueId:a\:b.
                solrClient.deleteByQuery("uniqueId:${ClientUtils.escapeQueryChars(uniqueId)}").let { response ->
                    SearchResponse(response)
                }
            }.also {
                when (it.status) {
                    SearchResponse.Status.FAILURE -> logger.warn { "Remove content failed for uniqueId${uniqueId}${it.errorMessage}" }
                    else -> logger.debug { "Content removed in ${it.duration}ms" }
                }
            }
        }

    /**
     * Only SolrException is caught; any other exception from solrFn propagates to the caller.
     */
    private fun safeSolrCall(solrFn: () -> SearchResponse): SearchResponse =
        try {
            solrFn()
        } catch (e: SolrException) {
            logger.warn { "Search operation failed: ${e.message}" }
            SearchResponse(e)
        }

    /**
     * Tokenize the query, sanitize and add appropriate fuzziness and stringify it.
     * For example, if the string "Turducken is Awesome" is provided, this function will return:
     * "Turducken OR Turducken~2 OR is OR Awesome OR Awesome~2"
     *
     * Short tokens have no fuzziness, medium length tokens have fuzziness=1, and long tokens have fuzziness=2
     */
    private fun formSolrQueryString(queryString: String): String =
        queryString.split("\\s".toRegex())
            .map { ClientUtils.escapeQueryChars(it) }
            .flatMap { fuzzifyToken(it) }
            .joinToString(" OR ")

    /**
     * Lengths are measured after escaping, so backslashes added by escapeQueryChars count toward
     * them. Empty tokens, from leading or repeated spaces, are dropped. Tokens of 1–3 characters
     * match exactly, 4–5 allow edit distance 1, and 6 or more allow 2.
     */
    private fun fuzzifyToken(token: String): List<String> =
        when (token.length) {
            // A query made only of whitespace drops every token, so the q parameter becomes an
            // empty string.
            0 -> listOf()
            in 1..3 -> listOf(token)
            in 4..5 -> listOf(token, "$token~1")
            else -> listOf(token, "$token~2")
        }

    /**
     * Construct a function query to add as a boost parameter of the search request.
     * This ensures that we rank curated documents higher than non-curated.
     */
    private fun formCuratedBoostFunction(userId: Int): String {
        // field(boardIds,max) takes the largest id in the multi-valued field, so any positive
        // board id marks the document as curated.
        val hasBoardIds = "gt(field(boardIds,max),0)"
        // The raw string quotes userId, so ownerId is compared as text, for example
        // eq(ownerId,"42").
        val ownedByUser = """eq(ownerId,"$userId")"""
        val notPersonalSpace = "not(isPersonal)"
        val isCuratedFunction = "or($hasBoardIds,$ownedByUser,$notPersonalSpace)"

        // For userId 42 this yields
        // if(or(gt(field(boardIds,max),0),eq(ownerId,"42"),not(isPersonal)),1.2,1).
        return "if($isCuratedFunction,$CURATED_BOOST_FACTOR,$NO_BOOST_FACTOR)"
    }

    private fun formAccessControlFilterQuery(userId: Int, groupIds: Collection<Int>): String {
        // Content of type lookml_dashboard passes the filter whatever its access ids are.
        val contentWithoutAccessControl = "type:lookml_dashboard"

        // For userId 5 and groups 2 and 3, the result is type:lookml_dashboard OR userAccessIds:5
        // OR groupAccessIds:2 OR groupAccessIds:3; with no groups, only the user clause remains.
        var filterQuery = "userAccessIds:$userId"
        for (id in groupIds) {
            filterQuery = "$filterQuery OR groupAccessIds:$id"
        }

        return "$contentWithoutAccessControl OR $filterQuery"
    }
}
