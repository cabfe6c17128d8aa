package com.valdavio.configuration.common

/**
 * Provides mapping options between cdn config section and the command line.
 */
object CDNOptions {
    /**
     * There are two separate flags: cdn.force sets force_cdn, and cdn.do_not_force sets
     * force_no_cdn.
     */
    val configurationMap = mapOf(
        "cdn.force" to "force_cdn",
        "cdn.do_not_force" to "force_no_cdn",
        "cdn.hosts" to "cdn_hosts"
    )
}
