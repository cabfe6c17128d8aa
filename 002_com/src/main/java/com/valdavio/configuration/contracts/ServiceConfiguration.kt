/*
 * Builds the whole service configuration from one hierarchical configuration source, with each
 * section built by its own factory. The constructor is private, so the companion's create is the
 * only way to get an instance. ServiceCommon is built first and serves as the receiver of the with
 * block, which is why it is passed as this. Instance and WebServer are built next so the root
 * check can stop startup before any other section is built.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.annotation.ConfigClassConstructor
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * The configuration of the service
 */
data class ServiceConfiguration private constructor(
    val cache: Cache?,
    val cluster: Cluster,
    val database: Database?,
    val encryption: Encryption?,
    val experimental: Experimental?,
    val instance: Instance,
    val integrationProxy: IntegrationProxy,
    val serviceCommon: ServiceCommon,
    val sshTunnel: SSHTunnel?,
    val ssl: SSL,
    val staging: Staging?,
    val telemetry: Telemetry,
    val testing: Testing?,
    val worker_service: WorkerService?,
    val activeMQ: ActiveMQ,
    val maestro: Maestro,
    val webServer: WebServer,
    val cdn: CDN?,
    val csp: CSP?,
    val drivers: Drivers?,
    val embedded: Embedded?,
    val external: External?,
    val queryManager: QueryManager?,
    val rendering: Rendering?,
    val scheduler: Scheduler?,
    val search: Search?,
    val systemActivity: SystemActivity?,
    val worker: Worker?
) {
    companion object {
        /**
         * The ServiceCommon factory runs before anything else, and the other factories run only if
         * the root check passes.
         */
        fun create(configuration: ImmutableHierarchicalConfiguration): ServiceConfiguration =
            with(ServiceCommon.create(configuration)) {
                // Built ahead of the other sections because the root check reads user and root
                // from it, and the same object is then passed to the constructor rather than built
                // twice.
                val instance = Instance.create(configuration)
                // Supplies applicationPort for the check; for example, port 8080 with user "Root"
                // and root false fails, while port 443 skips the check.
                val webServer = WebServer.create(configuration)
                // Refuse to run as root on a non-privileged port unless explicitly allowed
                if (webServer.applicationPort >= 1024 && instance.user.equals(
                        "root",
                        ignoreCase = true
                    ) && !instance.root
                ) {
                    // Kotlin's error throws IllegalStateException with this text, so create
                    // returns nothing and the caller gets the exception.
                    error(
                        """
                        WARNING! RUNNING LOOKER AS ROOT IS NOT RECOMMENDED
                        To run on a privileged port (e.g. 80 or 443), include the --port=<port number> option
                        If you must run as root on a non-privileged port, include the --root option to bypass this warning
                        Config files values are: web_server.application.port && instance.root
                    """.trimIndent()
                    )
                }
                // Used only for the last two properties, which are built from the keys
                // system_activity and worker as nullable values.
                val cClass = ConfigClassConstructor(configuration)
                // Arguments are positional, so their order must follow the declared property
                // order, and the section factories run in that order.
                ServiceConfiguration(
                    Cache.create(configuration),
                    Cluster.create(configuration),
                    Database.create(configuration),
                    Encryption.create(configuration),
                    Experimental.create(configuration),
                    instance,
                    IntegrationProxy.create(configuration),
                    /* serviceCommon */ this,
                    SSHTunnel.create(configuration),
                    SSL.create(configuration),
                    Staging.create(configuration),
                    Telemetry.create(configuration),
                    Testing.create(configuration),
                    WorkerService.create(configuration),
                    ActiveMQ.create(configuration),
                    Maestro.create(configuration),
                    webServer,
                    CDN.create(configuration),
                    CSP.create(configuration),
                    Drivers.create(configuration),
                    Embedded.create(configuration),
                    External.create(configuration),
                    QueryManager.create(configuration),
                    Rendering.create(configuration),
                    Scheduler.create(configuration),
                    Search.create(configuration),
                    cClass.constructNullable(SystemActivity::class, "system_activity"),
                    cClass.constructNullable(Worker::class, "worker")
                )
            }
    }
}
