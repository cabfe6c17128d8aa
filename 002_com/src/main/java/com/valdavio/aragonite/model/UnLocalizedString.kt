/*
 * Wraps a plain string as a LocalizableString that never localizes: rendering ignores locale and
 * error reporting and returns the stored text, with a caller-chosen strict flag.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector

class UnLocalizedString(
    private val value: String,
    private val strict: Boolean
) : LocalizableString {
    override val localized: Boolean
        get() = false

    /**
     * Locale, collector and location are unused; the stored value comes back unchanged.
     */
    override fun renderString(locale: String?, errorCollector: LookmlErrorCollector?, fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber?): String =
        this.value

    override fun strict(): Boolean = strict
    override fun rawValue(): String = this.value
}
