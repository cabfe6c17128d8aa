package com.valdavio.configuration.common

/**
 * Provides mapping options between database config section and the command line.
 */
object DatabaseOptions {
    /**
     * The connection limit changes name: database.connections.max becomes
     * max_configurable_db_connections.
     */
    val configurationMap = mapOf(
        "database.connections.max" to "max_configurable_db_connections",
        "database.force_mismatched_internal_db" to "force_mismatched_internal_db",
        "database.user_db_credentials" to "user_db_credentials",
        "database.apply_db_migrations" to "apply_db_migrations"
    )
}
