/*
 * Describes a string that can be rendered for a locale, with its raw value and localized and
 * strict flags.
 */
package com.valdavio.aragonite.interfaces

// Strings that need to be localized
interface LocalizableString {
    val localized: Boolean
    fun renderString(locale: String?,
                     errorCollector: LookmlErrorCollector?,
                     fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber?): String?
    fun rawValue(): String
    fun strict(): Boolean
}
