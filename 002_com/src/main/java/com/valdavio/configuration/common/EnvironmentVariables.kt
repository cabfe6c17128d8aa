/*
 * Builds lookup maps from dotted configuration keys to upper-case variable names. Each group's
 * configurationMap is turned into a list of pairs, the lists are concatenated, and toMap rebuilds
 * a map. commonConfigurationMap merges six groups, infraConfigurationMap copies the web-server
 * group, and serviceConfigurationMap holds one merged map for each listed ServiceRole. When a key
 * occurs in more than one group, toMap keeps the pair that comes last, so the order of the added
 * lists decides which value wins.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.contracts.ServiceRole

object EnvironmentVariables {
    /**
     * The external group is merged here and again into the LOOKER, METADATA and WFE maps, so those
     * roles find the same key in both places.
     */
    val commonConfigurationMap =
        (
            TelemetryEnvironmentVariables.configurationMap.toList() +
                InstanceEnvironmentVariables.configurationMap.toList() +
                ClusterEnvironmentVariables.configurationMap.toList() +
                ExternalEnvironmentVariables.configurationMap.toList() +
                SSHTunnelEnvironmentVariables.configurationMap.toList() +
                IntegrationProxyEnvironmentVariables.configurationMap.toList()
            ).toMap()
    val infraConfigurationMap =
        WebServerEnvironmentVariables.configurationMap.toList().toMap()
    /**
     * Looking up a ServiceRole with no entry here returns null; repeated groups in a list still
     * leave one entry per key after toMap.
     */
    val serviceConfigurationMap = mapOf(
        ServiceRole.LOOKER to (
            SearchEnvironmentVariables.configurationMap.toList() +
                ExternalEnvironmentVariables.configurationMap.toList() +
                CSPEnvironmentVariables.configurationMap.toList() +
                QueryManagerEnvironmentVariables.configurationMap.toList() +
                SearchEnvironmentVariables.configurationMap.toList() +
                SchedulerEnvironmentVariables.configurationMap.toList() +
                SystemActivityEnvironmentVariables.configurationMap.toList() +
                WorkerEnvironmentVariables.configurationMap.toList()
            ).toMap(),
        ServiceRole.METADATA to (
            SearchEnvironmentVariables.configurationMap.toList() +
                ExternalEnvironmentVariables.configurationMap.toList() +
                CSPEnvironmentVariables.configurationMap.toList()
            ).toMap(),
        ServiceRole.QUERYMANAGER to
            (
                QueryManagerEnvironmentVariables.configurationMap.toList()
                ).toMap(),
        ServiceRole.SCHEDULER to
            (
                SchedulerEnvironmentVariables.configurationMap.toList()
                ).toMap(),
        ServiceRole.WFE to (
            SearchEnvironmentVariables.configurationMap.toList() +
                ExternalEnvironmentVariables.configurationMap.toList() +
                CSPEnvironmentVariables.configurationMap.toList()
            ).toMap(),
        ServiceRole.WORKER to (
            WorkerEnvironmentVariables.configurationMap.toList() +
                SystemActivityEnvironmentVariables.configurationMap.toList()
            ).toMap()
    )
}
