/*
 * Maps the experimental.* keys to their lower-case option names.
 */
package com.valdavio.configuration.common

object ExperimentalOptions {
    val configurationMap = mapOf(
        "experimental.routes" to "experimental_routes",
        "experimental.features" to "experimental_features"
    )
}
