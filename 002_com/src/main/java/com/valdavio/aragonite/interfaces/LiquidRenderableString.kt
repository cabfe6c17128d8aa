package com.valdavio.aragonite.interfaces

// Strings that need liquid rendering, and perhaps localization
interface LiquidRenderableString : LocalizableString {
    /**
     * Unlike renderString, this needs the liquid renderer and a non-null error collector.
     */
    fun renderLiquidString(liquidRenderer: LiquidHandler,
                           locale: String?,
                           errorCollector: LookmlErrorCollector): String?
}
