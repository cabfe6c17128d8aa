/*
 * Abstracts reading a named system property, whose value may be null.
 */
package com.valdavio.configuration.interfaces

interface SystemPropertyProviderInterface {
    fun getProperty(key: String): String?
}
