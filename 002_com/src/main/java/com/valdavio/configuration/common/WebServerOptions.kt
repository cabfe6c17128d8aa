/*
 * Maps dotted web server keys for the application and API servers to flat option names. The
 * application port maps to the plain port option and the API port to core_port.
 */
package com.valdavio.configuration.common

object WebServerOptions {
  val configurationMap: Map<String, String> = mapOf(
      "web_server.application.port" to "port",
      "web_server.application.threads.min" to "application_server_min_threads",
      "web_server.application.threads.max" to "application_server_max_threads",

      "web_server.api.port" to "core_port",
      "web_server.api.uses_loopback" to "core_on_loopback",
      "web_server.api.threads.min" to "api_server_min_threads",
      "web_server.api.threads.max" to "api_server_max_threads"
  )
}
