/*
 * Maps the SSH tunnel sidecar URL key to its upper-case variable name.
 */
package com.valdavio.configuration.common

object SSHTunnelEnvironmentVariables {
    val configurationMap = mapOf(
        "ssh_tunnel.sidecar_url" to "SSH_TUNNEL_SIDECAR_URL"
    )
}
