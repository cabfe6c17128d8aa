/*
 * Reads the worker service section of a hierarchical configuration into an immutable value. The
 * private constructor leaves create as the only entry point.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class WorkerService private constructor(
        val eval: Boolean,
        val adminPort: Int?,
        val port: Int?,
        val host: String){
    companion object {

        private const val KLASS_KEY = "worker_service"
        private const val EVAL_KEY = "eval"
        private const val ADMIN_PORT_KEY = "admin_port"
        private const val PORT_KEY = "port"
        private const val HOST_KEY = "host"

        fun create(
                configuration: ImmutableHierarchicalConfiguration,
                prefix: String = ""): WorkerService{

            // All four keys are looked up under this prefix as "<klassKeyPrefix>.<key>".
            val klassKeyPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            // eval uses the primitive getBoolean, so a missing key throws. Both ports use
            // getInteger with a null default, so each is null when its key is absent rather than
            // failing.
            return WorkerService(
                    eval = configuration.getBoolean("$klassKeyPrefix.$EVAL_KEY"),
                    adminPort = configuration.getInteger("$klassKeyPrefix.$ADMIN_PORT_KEY", null),
                    port = configuration.getInteger("$klassKeyPrefix.$PORT_KEY", null),
                    host = configuration.getString("$klassKeyPrefix.$HOST_KEY")
            )
        }
    }

}
