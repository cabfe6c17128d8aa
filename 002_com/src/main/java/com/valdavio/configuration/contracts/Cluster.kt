/*
 * Reads the "cluster" section of a hierarchical configuration into an immutable value. The
 * companion's create resolves the section's key path, reads each setting beneath it, and refuses
 * an enabled cluster with no hostname before building the instance.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * Private, so every instance passes through create and its hostname check.
 */
data class Cluster private constructor(
    val enabled: Boolean,

    val hostname: String,
    val hosted: Boolean,
    val preferIPv4: Boolean,
    val nodeToNodePort: Int,
    val internalDBCredentials: String,
    val gitHooksUseLocalPath: Boolean,
    val sharedStorageDir: String,
    val k8sDeploymentAPIS3BucketUrl: String,
) {

    companion object {

        private const val KLASS_KEY = "cluster"

        private const val ENABLED_KEY = "enabled"

        private const val HOSTNAME_KEY = "hostname"
        private const val HOSTED_KEY = "hosted"
        private const val PREFER_IPV4_KEY = "prefer_ipv4"
        private const val NODE_TO_NODE_PORT_KEY = "node_to_node_port"
        private const val INTERNAL_DB_CREDS_KEY = "internal_db_creds"
        private const val GIT_HOOKS_USE_LOCAL_PATH_KEY = "git_hooks_use_local_path"
        private const val SHARED_STORAGE_DIR_KEY = "shared_storage_dir"
        /**
         * The dot nests this key, so the URL is read from api_s3bucket_url inside a k8s_deployment
         * node of the section.
         */
        private const val K8S_DEPLOYMENT_API_S3BUCKET_URL_KEY = "k8s_deployment.api_s3bucket_url"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = "",
        ): Cluster {
            // Each lookup below joins this key, a dot and a child name; a key of "app.cluster"
            // would read the port from "app.cluster.node_to_node_port".
            val key = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            val enabled = configuration.getBoolean("$key.$ENABLED_KEY")
            val hostname = configuration.getString("$key.$HOSTNAME_KEY")
            // a clustered node needs a hostname to be reachable by its peers
            if (enabled) {
                // A null or empty hostname makes check throw IllegalStateException, so no Cluster
                // is built.
                check(!hostname.isNullOrEmpty()) {
                    "Cannot start looker in a cluster without a hostname startup flag specified by '-H hostname'"
                }
            }

            return Cluster(
                enabled = enabled,
                hostname = hostname.orEmpty(),
                hosted = configuration.getBoolean("$key.$HOSTED_KEY"),
                preferIPv4 = configuration.getBoolean("$key.$PREFER_IPV4_KEY"),
                nodeToNodePort = configuration.getInt("$key.$NODE_TO_NODE_PORT_KEY"),
                internalDBCredentials = configuration.getString("$key.$INTERNAL_DB_CREDS_KEY"),
                gitHooksUseLocalPath = configuration.getBoolean("$key.$GIT_HOOKS_USE_LOCAL_PATH_KEY"),
                sharedStorageDir = configuration.getString("$key.$SHARED_STORAGE_DIR_KEY"),
                k8sDeploymentAPIS3BucketUrl = configuration.getString("$key.$K8S_DEPLOYMENT_API_S3BUCKET_URL_KEY"),
            )
        }

    }

}
