/*
 * Builds a Search settings record from a hierarchical Apache Commons configuration. create asks
 * Utils.validatedChildPrefix for the key path of the search section. It returns null when that
 * path is null or empty. Otherwise it reads each field from that path joined by a dot to a fixed
 * relative key.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Search(
    val enabled: Boolean,
    val abTestEnabled: Boolean,
    val abTestresultComparison: Boolean,
    val externalSOLREnabled: Boolean,
    val externalSOLRBasicAuth: String,
    val contentUpdateTopic: String,
    val contentUpdateSubscriberThreadPoolSize: Int,
    val contentUpdateHandlerThreadPoolSize: Int
) {

    companion object {
        private const val KLASS_KEY = "search"
        //  Key values within the search.<> key-value pair space
        private const val ENABLED_KEY: String = "enabled"
        /**
         * Relative keys can contain dots, so they reach nested nodes under the section, such as
         * enabled under ab_test.
         */
        private const val AB_TEST_ENABLED_KEY: String = "ab_test.enabled"
        private const val AB_TEST_RESULT_COMPARISON_KEY: String = "ab_test.result_comparison"
        private const val EXTERNAL_SOLR_ENABLED_KEY: String = "external_solr.enabled"
        private const val EXTERNAL_SOLR_BASIC_AUTH_KEY: String = "external_solr.basic_auth"
        private const val CONTENT_UPDATE_TOPIC_KEY: String = "content_update.topic"

        private const val CONTENT_UPDATE_SUBSCRIBER_THREAD_POOL_SIZE_KEY: String =
            "content_update.subscriber_thread_pool_size"
        private const val CONTENT_UPDATE_HANDLER_THREAD_POOL_SIZE_KEY: String =
            "content_update.handler_thread_pool_size"

        /**
         * Lets Java call Search.create directly instead of going through Search.Companion.
         */
        @JvmStatic
        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String=""
        ): Search? {
            val safePrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY, true)
            // A null or empty prefix means there is no usable search section, so callers get null
            // rather than a partly filled record.
            if (safePrefix.isNullOrEmpty())
                return null

            // With a prefix of app.search, enabled is read from app.search.enabled. The boolean
            // and int getters have no default and throw NoSuchElementException when their key is
            // absent. The topic falls back to an empty string.
            return Search(
                enabled = configuration.getBoolean("${safePrefix}.${ENABLED_KEY}"),
                abTestEnabled = configuration.getBoolean("${safePrefix}.${AB_TEST_ENABLED_KEY}"),
                abTestresultComparison = configuration.getBoolean("${safePrefix}.${AB_TEST_RESULT_COMPARISON_KEY}"),
                externalSOLREnabled = configuration.getBoolean("${safePrefix}.${EXTERNAL_SOLR_ENABLED_KEY}"),
                externalSOLRBasicAuth = configuration.getString("${safePrefix}.${EXTERNAL_SOLR_BASIC_AUTH_KEY}"),
                contentUpdateTopic = configuration.getString("${safePrefix}.${CONTENT_UPDATE_TOPIC_KEY}", ""),
                contentUpdateSubscriberThreadPoolSize = configuration.getInt("${safePrefix}.${CONTENT_UPDATE_SUBSCRIBER_THREAD_POOL_SIZE_KEY}"),
                contentUpdateHandlerThreadPoolSize = configuration.getInt("${safePrefix}.${CONTENT_UPDATE_HANDLER_THREAD_POOL_SIZE_KEY}")
            )
        }
    }
}
