/*
 * Maps the two dotted staging configuration keys to their flat option names.
 */
package com.valdavio.configuration.common

object StagingOptions {
  val configurationMap: Map<String, String> = mapOf(
      ("staging.enabled" to "staging"),
      ("staging.override_email" to "staging_override_email")
  )
}
