/*
 * Read-only map view that Liquid templates index to get localized text for the renderer's explore.
 * Each key lookup builds a LocalizedString and renders it for the user's "locale" attribute,
 * sending problems to the renderer's error collector.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.model.LocalizedString
import com.valdavio.aragonite.model.LookmlErrorTemplate

/**
 * Size is zero, containsKey is false and iteration is empty, because only get is overridden.
 */
internal class LocalizationMap(
    private val renderer: LookmlLiquidRenderer
) : Map<String, Any?> by emptyMap() {
    override fun get(key: String): Any? {
        // The missing localizer is recorded as an error, but rendering still goes ahead.
        if (renderer.explore.model.localizer == null) {
            renderer.errorCollector.addIssueFromTemplate(
                template = LookmlErrorTemplate.LOCALIZATION_NOT_ENABLED,
                renderer.explore.exploreFileAndLineNumber,
            )
        }
        val localizer = renderer.explore.model.localizer
        // Without a localizer, strict falls back to false.
        return LocalizedString(
            key = key,
            strict = localizer?.strict() ?: false,
            localizer = KeyForLocaleProvider(renderer)
        ).renderString(
            locale = renderer.internalParams.userAttributeMap["locale"]?.value,
            errorCollector = renderer.errorCollector,
            fileAndLineNumber = renderer.explore.exploreFileAndLineNumber,
        )
    }
}
