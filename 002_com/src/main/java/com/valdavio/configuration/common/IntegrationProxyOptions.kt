/*
 * Maps the two integration-proxy file-path keys to lower-case option names.
 */
package com.valdavio.configuration.common

object IntegrationProxyOptions {
    val configurationMap = mapOf(
        "integration_proxy.pki_key_file_path" to "integration_proxy_key",
        "integration_proxy.pki_cert_file_path" to "integration_proxy_cert"
    )
}
