package com.valdavio.configuration.common

/**
 * Provides mapping options between cluster config section and the environment variable.
 */
object ClusterEnvironmentVariables {
    /**
     * These keys also appear in ClusterOptions: cluster.enabled becomes CLUSTERED here and
     * clustered there.
     */
    val configurationMap = mapOf(
        "cluster.enabled" to "CLUSTERED",
        "cluster.k8s_deployment.api_s3bucket_url" to "K8S_DEPLOYMENT_API_S3BUCKET_URL"
    )
}
