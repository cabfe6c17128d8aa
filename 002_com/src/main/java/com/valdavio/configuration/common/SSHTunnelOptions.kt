/*
 * Maps the same sidecar URL key to its lower-case option name.
 */
package com.valdavio.configuration.common

object SSHTunnelOptions {
    val configurationMap = mapOf(
        "ssh_tunnel.sidecar_url" to "ssh_tunnel_sidecar_url"
    )
}
