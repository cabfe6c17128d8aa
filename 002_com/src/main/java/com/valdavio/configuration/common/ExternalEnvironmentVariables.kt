/*
 * Maps the Google Analytics tracker key to its upper-case environment variable name.
 */
package com.valdavio.configuration.common

object ExternalEnvironmentVariables {
    val configurationMap = mapOf(
        "external.google_analytics.tracker_id" to "GOOGLE_ANALYTICS_TRACKER_ID"
    )
}
