package com.valdavio.aragonite.interfaces

/**
 * An encapsulation of model-level SQL Builder settings.
 */
interface Settings {

    val timezone: String?
    val allowUserTimezones: Boolean
    /**
     * Unlike connection, tmpSchema, databaseName and schemaName may be null.
     */
    val tmpSchema: String?
    val connection: String
    val databaseName: String?
    val schemaName: String?
    val actionUrlWhitelist: List<String>?
}
