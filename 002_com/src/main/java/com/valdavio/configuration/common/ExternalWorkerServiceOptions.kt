/*
 * Maps worker_service.* keys to option names, where the admin port and eval names drop the service
 * part of the key.
 */
package com.valdavio.configuration.common

object ExternalWorkerServiceOptions {
    val configurationMap = mapOf(
        "worker_service.host" to "worker_service_host",
        "worker_service.port" to "worker_service_port",
        "worker_service.admin_port" to "worker_admin_port",
        "worker_service.eval" to "worker_eval"
    )
}
