/*
 * Builds immutable web server settings from a hierarchical configuration. create resolves the
 * section prefix through Utils and reads the application thread bounds and port. It then reads an
 * optional api subsection whose fields stay null when that subsection is absent. The private
 * constructor leaves create as the only way to build an instance.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * The api fields are nullable because they are filled only when exactly one api section exists.
 * The application fields are always set.
 */
data class WebServer private constructor(
        val applicationPort: Int,
        val applicationThreadsMin: Int,
        val applicationThreadsMax: Int,
        val apiPort: Int?,
        val apiExternalPort: Int?,
        val apiUsesLoopback: Boolean?,
        val apiThreadsMin: Int?,
        val apiThreadsMax: Int?){


    companion object {
        private const val KLASS_KEY = "web_server"
        private const val APPLICATION_PORT_KEY = "application.port"
        private const val APPLICATION_THREADS_MIN_KEY = "application.threads.min"
        private const val APPLICATION_THREADS_MAX_KEY = "application.threads.max"

        private const val API_KEY = "api"
        private const val PORT_KEY = "port"
        private const val EXTERNAL_PORT_KEY = "external_port"
        private const val USES_LOOPBACK_KEY = "uses_loopback"
        private const val THREADS_MIN_KEY = "threads.min"
        private const val THREADS_MAX_KEY = "threads.max"

        fun create(
                configuration: ImmutableHierarchicalConfiguration,
                prefix: String = ""): WebServer {
            // Every later key is built as "<klassKeyPrefix>.<key>", so the string returned here
            // decides where each setting is looked up.
            val klassKeyPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            // First gather application config
            val applicationThreadsMin = configuration.getInt(
                    "$klassKeyPrefix.$APPLICATION_THREADS_MIN_KEY")
            val applicationThreadsMax = configuration.getInt(
                    "$klassKeyPrefix.$APPLICATION_THREADS_MAX_KEY")

            // This runs before the api section is examined, so bad application bounds are reported
            // first even if the api section is also invalid.
            Utils.validateThreadsCount(
                    "Application Server",
                    applicationThreadsMin, applicationThreadsMax)


            // Now gather api if provided
            val apis = configuration.immutableConfigurationsAt("$klassKeyPrefix.$API_KEY")

            // A repeated api node yields two sub-configurations. Rejecting this avoids silently
            // picking one of them.
            if (apis.size > 1) {
                throw IllegalStateException(
                        "Invalid configuration defined; found more than one section for: $klassKeyPrefix.api")
            }

            // These stay null when the api section is omitted, and they reach the constructor
            // unchanged.
            var apiPort: Int? = null
            var apiExternalPort: Int? = null
            var applicationUsesLoopBack: Boolean? = null
            var apiThreadsMin: Int? = null
            var apiThreadsMax: Int? = null

            if (apis.size == 1) {
                val api = apis[0]
                // Keys here are relative to the api sub-configuration, so "port" resolves to
                // "<klassKeyPrefix>.api.port". Once the section exists, every one of these
                // getInt/getBoolean reads is required.
                apiPort = api.getInt(PORT_KEY)
                apiExternalPort = api.getInt(EXTERNAL_PORT_KEY)
                applicationUsesLoopBack = api.getBoolean(USES_LOOPBACK_KEY)
                apiThreadsMin = api.getInt(THREADS_MIN_KEY)
                apiThreadsMax = api.getInt(THREADS_MAX_KEY)
                Utils.validateThreadsCount(
                        "API Server",
                        apiThreadsMin, apiThreadsMax)
            }

            // The application port is read only here, after both thread validations have passed.
            return WebServer(
                    applicationPort = configuration.getInt("$klassKeyPrefix.$APPLICATION_PORT_KEY"),
                    applicationThreadsMin = applicationThreadsMin,
                    applicationThreadsMax = applicationThreadsMax,
                    apiPort = apiPort,
                    apiExternalPort = apiExternalPort,
                    apiUsesLoopback = applicationUsesLoopBack,
                    apiThreadsMin = apiThreadsMin,
                    apiThreadsMax = apiThreadsMax)

        }
    }
}
