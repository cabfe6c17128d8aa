/*
 * Reads process environment variables, upper-casing each key with the root locale before calling
 * System.getenv.
 */
package com.valdavio.configuration

import com.valdavio.configuration.interfaces.EnvironmentInterface
import java.util.Locale

class SystemEnvironment() : EnvironmentInterface {
    override fun internalGet(key: String): String? = System.getenv(normalizeKey(key))
    override fun normalizeKey(key: String): String = key.uppercase(Locale.ROOT)
}
