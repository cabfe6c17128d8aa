/*
 * Maps cluster section keys to command-line option names; nested keys such as
 * k8s_deployment.api_s3bucket_url flatten to one snake_case name.
 */
package com.valdavio.configuration.common

/**
 * Provides mapping options between cluster config section and the command line.
 */
object ClusterOptions {
    /**
     * Two keys, cluster.enabled and the k8s_deployment URL, also map to upper-case names in
     * ClusterEnvironmentVariables.
     */
    val configurationMap = mapOf(
        "cluster.enabled" to "clustered",
        "cluster.hosted" to "hosted",
        "cluster.hostname" to "hostname",
        "cluster.prefer_ipv4" to "prefer_ipv4",
        "cluster.node_to_node_port" to "node_to_node_port",
        "cluster.internal_db_creds" to "internal_db_creds",
        "cluster.git_hooks_use_local_path" to "git_hooks_use_local_path",
        "cluster.shared_storage_dir" to "shared_storage_dir",
        "cluster.k8s_deployment.api_s3bucket_url" to "k8s_deployment_api_s3bucket_url"
    )
}
