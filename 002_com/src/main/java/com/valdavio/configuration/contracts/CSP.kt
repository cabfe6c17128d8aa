/*
 * Maps the optional csp node to its reporting header, returning null when the prefix is null or
 * empty or when the header is missing.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class CSP(val reportingHeader: String) {
    companion object {
        private const val KLASS_KEY = "csp"
        private const val REPORTING_HEADER_KEY = "reporting_header"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): CSP? {
            val validatedPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY, isOptional = true)
            if (validatedPrefix.isNullOrEmpty()) {
                return null
            }

            // A missing key makes getString return null, so the elvis yields a null CSP instead of
            // one with an empty header.
            val reportingHeader: String = configuration.getString("$validatedPrefix.$REPORTING_HEADER_KEY") ?: return null

            return CSP(reportingHeader)
        }
    }
}
