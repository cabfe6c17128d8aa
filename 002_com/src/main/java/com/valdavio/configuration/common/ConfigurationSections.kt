/*
 * Names the sections each group of options comes from, split into common, infrastructure and
 * per-role groups. A section name is the prefix before the first dot of the keys in its option
 * map, as cdn in cdn.force.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.contracts.ServiceRole

/**
 * Lists the configuration sections used by common, infrastructure and per-service options.
 */
object ConfigurationSections {
    /**
     * Names the same twelve sections that CommandLineOptions.commonConfigurationMap combines, in a
     * different order, with integration_proxy sixth here but last there.
     */
    val commonSections = arrayOf(
        "instance",
        "telemetry",
        "cluster",
        "cache",
        "worker_service",
        "integration_proxy",
        "testing",
        "experimental",
        "staging",
        "encryption",
        "ssh_tunnel",
        "ssl"
    )

    /**
     * Matches the four option maps merged into CommandLineOptions.infraConfigurationMap.
     */
    val infraSections = arrayOf(
        "activemq",
        "database",
        "maestro",
        "web_server"
    )

    /**
     * Unlike CommandLineOptions.serviceConfigurationMap, this map has a MODELING entry, an empty
     * array, so a lookup for that role yields no sections rather than null.
     */
    val serviceSectionsMap = mapOf(
        ServiceRole.LOOKER to arrayOf(
            "embedded",
            "drivers",
            "query_manager",
            "cdn",
            "search",
            "external",
            "csp",
            "scheduler",
            "worker",
            "system_activity",
            "rendering"
        ),
        ServiceRole.METADATA to arrayOf(
            "embedded",
            "search",
            "external",
            "csp"
        ),
        ServiceRole.QUERYMANAGER to arrayOf(
            "drivers",
            "query_manager"
        ),
        ServiceRole.MODELING to arrayOf(),
        ServiceRole.WFE to arrayOf(
            "cdn",
            "search",
            "external",
            "csp"
        ),
        ServiceRole.SCHEDULER to arrayOf(
            "scheduler"
        ),
        ServiceRole.WORKER to arrayOf(
            "worker",
            "system_activity"
        ),
        ServiceRole.RENDERING to arrayOf(
            "rendering"
        )
    )
}
