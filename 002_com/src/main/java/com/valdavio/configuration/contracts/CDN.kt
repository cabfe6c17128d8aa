/*
 * Reads the optional cdn node into two force flags and a host string. When Utils hands back no
 * usable prefix for that node, it yields null and reads nothing.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class CDN(val force: Boolean, val doNotForce: Boolean, val hosts: String) {
    companion object {
        private const val KLASS_KEY = "cdn"
        private const val FORCE_KEY = "force"
        private const val DO_NOT_FORCE_KEY = "do_not_force"
        private const val HOSTS_KEY = "hosts"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): CDN? {
            val validatedPrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY, isOptional = true)
            // A null prefix and an empty prefix both count as an absent section, so callers must
            // handle a null CDN rather than catch an exception.
            if (validatedPrefix.isNullOrEmpty()) {
                return null
            }

            // getBoolean with no default throws on a missing flag. getString below falls back to
            // an empty string for missing hosts.
            val force: Boolean = configuration.getBoolean("$validatedPrefix.$FORCE_KEY")
            val doNotForce = configuration.getBoolean("$validatedPrefix.$DO_NOT_FORCE_KEY")
            val hosts = configuration.getString("$validatedPrefix.$HOSTS_KEY", "")

            return CDN(force, doNotForce, hosts)
        }
    }
}
