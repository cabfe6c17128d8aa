/*
 * Maps external.* keys to option names; the tracker key also appears in
 * ExternalEnvironmentVariables with an upper-case name.
 */
package com.valdavio.configuration.common

object ExternalOptions {
    val configurationMap = mapOf(
        "external.public_host_url" to "public_host_url",
        "external.snowplow.host" to "snowplow_host",
        "external.google_analytics.tracker_id" to "google_analytics_tracker_id"
    )
}
