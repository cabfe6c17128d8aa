package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * Configuration for logging.
 *
 * @property level The log level.
 * @property format The log format.
 * @property logToFile Whether to log to file.
 * @property disableDBLog Whether to disable database logging.
 * @property gitPerformanceLogging Whether to log git performance.
 */
data class Logging private constructor(val level: String, val format: String, val logToFile: Boolean, val disableDBLog: Boolean, val gitPerformanceLogging: Boolean) {

    companion object {
        private const val KLASS_KEY = "logging"
        private const val LEVEL_KEY = "level"
        private const val FORMAT_KEY = "format"
        private const val LOG_TO_FILE_KEY = "log_to_file"
        private const val DISABLE_DB_LOG_KEY = "disable_db_log"
        private const val GIT_PERFORMANCE_LOGGING_KEY = "git_performance_logging"

        /**
         * Reads every field from keys under the prefix returned for the "logging" section. None of
         * the fields has a default here.
         */
        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): Logging {
            val basePrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)
            // Level and format are taken as raw strings, with no check against known values.
            val level = configuration.getString("$basePrefix.$LEVEL_KEY")
            val format = configuration.getString("$basePrefix.$FORMAT_KEY")
            // By default a missing boolean key throws NoSuchElementException, while a missing
            // string key above yields null.
            val logToFile = configuration.getBoolean("$basePrefix.$LOG_TO_FILE_KEY")
            val disableDBLog = configuration.getBoolean("$basePrefix.$DISABLE_DB_LOG_KEY")
            val gitPerformanceLogging = configuration.getBoolean("$basePrefix.$GIT_PERFORMANCE_LOGGING_KEY")
            return Logging(level, format, logToFile, disableDBLog, gitPerformanceLogging)
        }
    }

}
