/*
 * Declares a liquid pipeline in which createLiquidTemplate makes a template from a string and
 * createLiquidContext builds a context for a view and render type. renderLiquid then takes the
 * string with a template and a context, such as those the two create methods return, and produces
 * the output text.
 */
package com.valdavio.aragonite.interfaces

import com.valdavio.liquid.LiquidTemplate

interface LiquidHandler {
    /**
     * isSqlContext is true for DERIVED_TABLE and SQL, and false for URL and HTML.
     */
    enum class LiquidRenderType(val isSqlContext: Boolean) {
        DERIVED_TABLE(true),
        // General sql context
        SQL(true),
        URL(false),
        HTML(false)
    }

    fun createLiquidTemplate(
            liquidString: String,
            viewNameContext: String,
            forField: FieldFromView? = null,
            fileAndLineNum: LookmlErrorCollector.FileAndLineNumber? = null,
            liquidRenderType: LiquidRenderType = LiquidRenderType.SQL
    ): LiquidTemplate

    fun createLiquidContext(
            viewNameContext: String,
            renderType: LiquidRenderType,
            fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
            totalsContext: QueryParams.TotalsContext = QueryParams.TotalsContext.MAIN,
            runtimeMap: Map<String, Any?> = mapOf(),
            forFieldName: String? = null
    ): LiquidContext

    fun renderLiquid(
            liquidString: String,
            liquidTemplate: LiquidTemplate,
            liquidContext: LiquidContext
    ): String
}
