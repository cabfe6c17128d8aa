/*
 * Wraps a locale key whose text is looked up at render time through a supplied localizer function.
 * renderString returns the key when no localizer exists or no locale is given, the localized value
 * on success, and null on an invalid locale or keyword. Issues are recorded only when both a
 * collector and a location are supplied.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.Localizer
import com.valdavio.aragonite.interfaces.LookmlErrorCollector

internal class LocalizedString(
    private val key: String,
    private val strict: Boolean,
    private val localizer: () -> Localizer?
) : LocalizableString {

    /**
     * True for every instance, even when no localizer is available.
     */
    override val localized: Boolean
        get() = true

    override fun strict(): Boolean = strict

    // The localizer is obtained lazily at render time and may be absent.
    override fun renderString(
        locale: String?,
        errorCollector: LookmlErrorCollector?,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber?
    ): String? {
        // The function is called on each render, so a localizer that becomes available later is
        // picked up.
        val localizer = localizer()

        return when {
            localizer == null -> {
                if (errorCollector != null && fileAndLineNumber != null) {
                    errorCollector.addIssueFromTemplate(
                        LookmlErrorTemplate.LOCALIZATION_NOT_ENABLED,
                        fileAndLineNumber
                    )
                }
                key
            }
            // With both a localizer and a locale, a failed lookup yields null rather than the key,
            // unlike the other two branches.
            locale != null -> {
                try {
                    localizer.valueOfKeyForLocale(key, locale)
                } catch (inv_locale: Localizer.InvalidLocaleError) {
                    if (errorCollector != null && fileAndLineNumber != null) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.INVALID_LOCALE,
                            fileAndLineNumber,
                            listOf(locale)
                        )
                    }
                    null
                } catch (inv_locale: Localizer.InvalidLocaleKeywordError) {
                    if (errorCollector != null && fileAndLineNumber != null) {
                        errorCollector.addIssueFromTemplate(
                            LookmlErrorTemplate.KEY_NOT_LOCALIZED,
                            fileAndLineNumber,
                            listOf(key, locale)
                        )
                    }
                    null
                }
            }
            else -> key
        }
    }

    override fun rawValue(): String = key
}
