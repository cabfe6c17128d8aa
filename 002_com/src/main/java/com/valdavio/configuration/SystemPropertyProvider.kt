/*
 * Supplies values from JVM system properties, returning null for keys that are not set.
 */
package com.valdavio.configuration

import com.valdavio.configuration.interfaces.SystemPropertyProviderInterface

class SystemPropertyProvider : SystemPropertyProviderInterface {
    override fun getProperty(key: String): String? {
        return System.getProperty(key)
    }
}
