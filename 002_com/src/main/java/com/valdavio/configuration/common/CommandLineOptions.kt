/*
 * Merges the per-section key-to-option maps into three lookups: options shared by every service,
 * infrastructure options, and a map from ServiceRole to that role's options. Each group turns its
 * section maps into lists of pairs, concatenates them and calls toMap, so if two sections held the
 * same key, the pair from the later section would win. The groups follow the split in
 * ConfigurationSections, matched by section name.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.contracts.ServiceRole

/**
 * Looker translates configuration from a file to options in the command line.
 * Only some of these options are directly exposed, while the others are associated
 * to environment variables and defined in the code.
 */

object CommandLineOptions {
    /**
     * JvmStatic gives Java callers a static getter on CommandLineOptions instead of going through
     * INSTANCE; the map is built once, when the object is first initialised.
     */
    @JvmStatic
    val commonConfigurationMap =
        (InstanceOptions.configurationMap.toList() +
            TelemetryOptions.configurationMap.toList() +
            ClusterOptions.configurationMap.toList() +
            CacheOptions.configurationMap.toList() +
            ExternalWorkerServiceOptions.configurationMap.toList() +
            TestingOptions.configurationMap.toList() +
            ExperimentalOptions.configurationMap.toList() +
            StagingOptions.configurationMap.toList() +
            EncryptionOptions.configurationMap.toList() +
            SSHTunnelOptions.configurationMap.toList() +
            SSLOptions.configurationMap.toList() +
            IntegrationProxyOptions.configurationMap.toList()
                ).toMap()

    /**
     * Holds the activemq, database, maestro and web_server options, for example
     * database.connections.max to max_configurable_db_connections.
     */
    @JvmStatic
    val infraConfigurationMap =
        (
            ActiveMQOptions.configurationMap.toList() +
                DatabaseOptions.configurationMap.toList() +
                MaestroOptions.configurationMap.toList() +
                WebServerOptions.configurationMap.toList()
            ).toMap()

    /**
     * Roles reuse the same section maps in different mixes, so WFE gets cdn.force to force_cdn and
     * csp.reporting_header to csp_reporting_header; ServiceRole.MODELING has no entry here, so a
     * lookup for it returns null.
     */
    @JvmStatic
    val serviceConfigurationMap = mapOf(
        ServiceRole.LOOKER to (
            EmbeddedOptions.configurationMap.toList() +
                SearchOptions.configurationMap.toList() +
                ExternalOptions.configurationMap.toList() +
                CSPOptions.configurationMap.toList() +
                DriversOptions.configurationMap.toList() +
                QueryManagerOptions.configurationMap.toList() +
                CDNOptions.configurationMap.toList() +
                SchedulerOptions.configurationMap.toList() +
                SystemActivityOptions.configurationMap.toList() +
                WorkerOptions.configurationMap.toList() +
                RenderingOptions.configurationMap.toList()
            ).toMap(),
        ServiceRole.METADATA to (
            EmbeddedOptions.configurationMap.toList() +
                SearchOptions.configurationMap.toList() +
                ExternalOptions.configurationMap.toList() +
                CSPOptions.configurationMap.toList()
            ).toMap(),
        ServiceRole.QUERYMANAGER to (
            DriversOptions.configurationMap.toList() +
                QueryManagerOptions.configurationMap.toList()
            ).toMap(),
        ServiceRole.WFE to (
            CDNOptions.configurationMap.toList() +
                SearchOptions.configurationMap.toList() +
                ExternalOptions.configurationMap.toList() +
                CSPOptions.configurationMap.toList()
            ).toMap(),
        ServiceRole.SCHEDULER to SchedulerOptions.configurationMap.toList().toMap(),
        ServiceRole.WORKER to (
            WorkerOptions.configurationMap.toList() +
                SystemActivityOptions.configurationMap.toList()
            ).toMap(),
        ServiceRole.RENDERING to RenderingOptions.configurationMap.toList().toMap()
    )
}
