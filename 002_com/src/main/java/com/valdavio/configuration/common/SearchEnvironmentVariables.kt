/*
 * Maps search.* keys to upper-case variable names; EnvironmentVariables merges this group into the
 * LOOKER, METADATA and WFE maps.
 */
package com.valdavio.configuration.common

object SearchEnvironmentVariables {
    val configurationMap = mapOf(
        "search.enabled" to "SEARCH_SERVICE",
        "search.ab_test.enabled" to "SEARCH_SERVICE_AB_TEST",
        "search.ab_test.result_comparison" to "SEARCH_RESULT_COMPARISON",
        "search.external_solr.enabled" to "EXTERNAL_SOLR_ENABLED",
        "search.external_solr.basic_auth" to "SEARCH_SERVICE_SOLR_BASIC_AUTH"
    )
}
