/*
 * Maps dotted web server keys for the API external port and the API and application thread ranges
 * to upper-case environment variable names.
 */
package com.valdavio.configuration.common

object WebServerEnvironmentVariables {
  val configurationMap: Map<String, String> = mapOf(
      "web_server.api.external_port" to "LOOKER_API_PORT",

      "web_server.api.threads.min" to "API_SERVER_MIN_THREADS",
      "web_server.api.threads.max" to "API_SERVER_MAX_THREADS",

      "web_server.application.threads.min" to "APPLICATION_SERVER_MIN_THREADS",
      "web_server.application.threads.max" to "APPLICATION_SERVER_MAX_THREADS"
  )
}
