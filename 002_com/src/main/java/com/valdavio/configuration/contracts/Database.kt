/*
 * Reads the "database" section of a hierarchical configuration into an immutable value through the
 * companion's create, which resolves the section key and reads four settings beneath it.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * Private, so instances come only from create.
 */
data class Database private constructor(
    val connectionsMax: Int,

    val userDBCredentials: Boolean,
    val forceMismatchedInternalDB: Boolean,
    val applyDbMigrations: Boolean,
) {

    companion object {
        private const val KLASS_KEY = "database"

        /**
         * The dot nests this key, so with a resolved key of "db" the maximum is read from
         * "db.connections.max", a max child of a connections node.
         */
        private const val CONNECTIONS_MAX_KEY = "connections.max"

        private const val USER_DB_CREDENTIALS_KEY = "user_db_credentials"
        private const val FORCE_MISMATCHED_INTERNAL_DB_KEY = "force_mismatched_internal_db"
        private const val APPLY_MIGRATIONS_KEY = "apply_db_migrations"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = "",
        ): Database {
            val key = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            return Database(
                connectionsMax = configuration.getInt("$key.$CONNECTIONS_MAX_KEY"),
                userDBCredentials = configuration.getBoolean("$key.$USER_DB_CREDENTIALS_KEY"),
                forceMismatchedInternalDB = configuration.getBoolean("$key.$FORCE_MISMATCHED_INTERNAL_DB_KEY"),
                applyDbMigrations = configuration.getBoolean("$key.$APPLY_MIGRATIONS_KEY"),
            )
        }
    }
}
