/*
 * Maps integration-proxy keys to upper-case variable names; the two file-path keys also appear in
 * IntegrationProxyOptions, while pki_key and pki_cert appear only here.
 */
package com.valdavio.configuration.common

object IntegrationProxyEnvironmentVariables {
    val configurationMap = mapOf(
        "integration_proxy.pki_key" to "PKI_LOOKER_KEY",
        "integration_proxy.pki_cert" to "PKI_CERT",
        "integration_proxy.pki_key_file_path" to "INTEGRATION_PROXY_KEY",
        "integration_proxy.pki_cert_file_path" to "INTEGRATION_PROXY_CERT"
    )
}
