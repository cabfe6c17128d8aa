package com.valdavio.aragonite.interfaces

interface Localizer {
    /**
     * locale may be null here, while validLocale requires a non-null locale.
     */
    fun valueOfKeyForLocale(key: String, locale: String?): String
    fun stringLocalized(key: String): Boolean
    fun validLocale(locale: String): Boolean
    fun strict(): Boolean
    fun defaultLocale(): String

    // Return a map of localized strings for a particular key.
    fun lookupMapForKey(key: String): Map<String, String>

    /**
     * Neither error carries a message or a cause.
     */
    class InvalidLocaleError: Exception()
    class InvalidLocaleKeywordError: Exception()
}
