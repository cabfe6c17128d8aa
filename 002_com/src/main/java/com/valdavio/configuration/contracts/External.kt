package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * A data class representing external configuration
 *
 * @property publicHostUrl the public host url of the server
 * @property snowplowHost the snowplow host url of the server
 * @property googleAnalyticsTrackerId the Google Analytics tracker ID
 */
data class External private constructor(
    val publicHostUrl: String,
    val snowplowHost: String,
    val googleAnalyticsTrackerId: String,
) {

    companion object {

        private const val KLASS_KEY = "external"
        private const val PUBLIC_HOST_URL_KEY = "public_host_url"
        /**
         * The dot is the hierarchical key separator, so this reads the host child of a nested
         * snowplow node, e.g. "external.snowplow.host" for a prefix of "external".
         */
        private const val SNOWPLOW_HOST_KEY = "snowplow.host"
        private const val GOOGLE_ANALYTICS_TRACKER_ID_KEY = "google_analytics.tracker_id"

        /**
         * The factory method to create an external configuration. It will return null if
         * no validated "[klass]" prefix is found. Otherwise, it returns a filled in data class.
         * @param configuration the configuration holding the "external" contract
         * @param prefix the (optional) prefix to the external section
         * @return the filled out "external" configuration or null
         */
        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ) : External? {

            // The enabled flag is required here, so a null or empty prefix makes create return
            // null and skips all reads.
            val externalPrefix =
                Utils.validatedChildPrefix(
                    configuration,
                    prefix,
                    KLASS_KEY,
                    isOptional = true
                )

            return if (externalPrefix.isNullOrEmpty()) {
                null
            }
            else {
                val publicHostUrl =
                    configuration.getString("$externalPrefix.$PUBLIC_HOST_URL_KEY", "")
                val snowplowHost =
                    configuration.getString("$externalPrefix.$SNOWPLOW_HOST_KEY", "")
                val googleAnalyticsTrackerId =
                    configuration.getString("$externalPrefix.$GOOGLE_ANALYTICS_TRACKER_ID_KEY", "")

                // All three arguments are String and positional; keep them in the order of the
                // constructor parameters.
                External(publicHostUrl, snowplowHost, googleAnalyticsTrackerId)
            }
        }
    }

}
