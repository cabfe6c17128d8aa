/*
 * Case-insensitive lookup: get lowercases each key with Locale.ROOT, so results do not depend on
 * the default locale, then passes it to the implementer's internalGet.
 */
package com.valdavio.configuration.interfaces

import java.util.Locale

interface EnvironmentInterface {
    operator fun get(key: String): String? = internalGet(normalizeKey(key))

    fun normalizeKey(key: String): String = key.lowercase(Locale.ROOT)

    fun internalGet(key: String): String?
}
