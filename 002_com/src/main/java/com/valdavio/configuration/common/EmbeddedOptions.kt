package com.valdavio.configuration.common

/**
 * Provides mapping options between embedded config section and the command line.
 */
object EmbeddedOptions {
    /**
     * Each option name equals the last segment of its key.
     */
    val configurationMap = mapOf(
        "embedded.public_embed_auth_param_file" to "public_embed_auth_param_file",
        "embedded.force_enable_pendo" to "force_enable_pendo"
    )
}
