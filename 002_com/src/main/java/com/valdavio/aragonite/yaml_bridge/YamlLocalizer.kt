/*
 * Answers localization queries from per-locale key maps read from YAML. The default locale's map
 * decides which keys exist. Lookups in other locales fall back to the default value unless strict
 * mode is on.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.Localizer

class YamlLocalizer(
    private val strictLocalization: Boolean?,
    private val defaultLocale: String?,
    private val localeDefs: Map<String, ModelFromYaml.LocaleDef>
) : Localizer {

    fun defaultLocaleLookup(): ModelFromYaml.LocaleDef? {
        return localeDefs.get(defaultLocale)
    }

    override fun stringLocalized(key: String): Boolean {
        return defaultLocaleLookup()?.get(key) != null
    }


    /**
     * Strict mode is off when the setting is absent.
     */
    override fun strict(): Boolean {
        return (strictLocalization ?: false)
    }

    override fun defaultLocale() = defaultLocale ?: ""
    override fun validLocale(locale: String): Boolean {
        return localeDefs.get(locale) != null
    }

    override fun lookupMapForKey(key: String): Map<String, String> {
        val keyLookup = mutableMapOf<String, String>()
        // Every defined locale gets an entry. If the default locale lacks the key, each value
        // becomes the "Bad Translation Key" text instead of an exception.
        localeDefs.forEach { (locale, _) ->
            keyLookup.put(locale, (
                try {
                    valueOfKeyForLocale(key, locale)
                } catch (e: Localizer.InvalidLocaleKeywordError) {
                    "Bad Translation Key $key"
                }
                ))
        }
        return keyLookup
    }

    override fun valueOfKeyForLocale(
        key: String,
        locale: String?
    ): String {
        val localeDef = localeDefs.get(locale)
        if (localeDef == null) {
            throw Localizer.InvalidLocaleError()
        }
        val defaultLocaleValue = defaultLocaleLookup()?.get(key)
        if (defaultLocaleValue == null) {
            throw Localizer.InvalidLocaleKeywordError()
        }

        val localeValue = localeDef.get(key)
        // For example, if the default locale has title=Title and fr lacks title, the non-strict
        // lookup returns Title and the strict lookup throws.
        if (localeValue == null) {
            if (this.strict()) {
                throw Localizer.InvalidLocaleKeywordError()
            } else {
                return defaultLocaleValue
            }
        }

        return localeValue
    }
}
