/*
 * Reads the integration proxy's PKI settings from the integration_proxy section of a hierarchical
 * configuration: two file paths and two inline values, one for a certificate and one for a key.
 * The private constructor leaves create as the only way to build one, and create reads each key
 * once.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class IntegrationProxy private constructor(
    val pkiCertFilePath: String,
    val pkiKeyFilePath: String,
    val pkiCert: String,
    val pkiKey: String
) {

    companion object {

        private const val KLASS_KEY = "integration_proxy"

        private const val PKI_CERT_FILE_PATH = "pki_cert_file_path"
        private const val PKI_KEY_FILE_PATH = "pki_key_file_path"
        private const val PKI_CERT = "pki_cert"
        private const val PKI_KEY = "pki_key"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): IntegrationProxy {
            // Every key below is appended to this prefix; for a child prefix P, the certificate
            // path comes from "P.pki_cert_file_path".
            val childPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)

            val pkiCertFilePath = configuration.getString("$childPrefix.$PKI_CERT_FILE_PATH")
            val pkiKeyFilePath = configuration.getString("$childPrefix.$PKI_KEY_FILE_PATH")
            val pkiCert = configuration.getString("$childPrefix.$PKI_CERT")
            val pkiKey = configuration.getString("$childPrefix.$PKI_KEY")

            return IntegrationProxy(pkiCertFilePath, pkiKeyFilePath, pkiCert, pkiKey)
        }
    }
}
