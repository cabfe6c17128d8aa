/*
 * Maps dotted search configuration keys to flat option names. Each dotted key is the map key and
 * its flat name is the value, covering the service switch, A/B testing and external Solr.
 */
package com.valdavio.configuration.common

object SearchOptions {
  val configurationMap: Map<String, String> = mapOf(
      ("search.enabled" to "search_service"),

      ("search.ab_test.enabled" to "search_service_ab_test"),
      ("search.ab_test.result_comparison" to "search_result_comparison"),

      ("search.external_solr.enabled" to "external_solr_enabled"),
      ("search.external_solr.basic_auth" to "solr_basic_auth")
  )
}
