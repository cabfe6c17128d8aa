/*
 * Maps dotted telemetry keys to upper-case environment variable names. It shares some keys, such
 * as the stats host ip and port, with the telemetry option map.
 */
package com.valdavio.configuration.common

object TelemetryEnvironmentVariables {
  val configurationMap: Map<String, String> = mapOf(
      "telemetry.logging.git_performance_logging" to "GIT_PERFORMANCE_LOGGING",

      "telemetry.monitoring.statd.host_ip" to "DOGSTATSD_HOST_IP",
      "telemetry.monitoring.statd.host_port" to "DOGSTATSD_HOST_PORT",
      "telemetry.monitoring.new_relic.license_key" to "NEW_RELIC_LICENSE_KEY",
      "telemetry.monitoring.full_story_org.value" to "FULL_STORY_ORG"
  )
}
