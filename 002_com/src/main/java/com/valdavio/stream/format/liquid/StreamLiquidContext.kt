/*
 * Holds the fixed inputs for HTML Liquid rendering of one view, source location and optional
 * field, so contexts can be built per runtime map.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidContext
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryParams

class StreamLiquidContext(
    private val liquidRenderer: LiquidHandler,
    private val viewName: String,
    private val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber,
    private val forFieldName: String?,
) {
    /**
     * Render type HTML and the MAIN totals context are fixed here; only runtimeMap differs between
     * calls.
     */
    fun toLiquidContext(runtimeMap: Map<String, Any?>): LiquidContext {
        return liquidRenderer.createLiquidContext(
            viewName,
            LiquidHandler.LiquidRenderType.HTML,
            fileAndLineNum,
            QueryParams.TotalsContext.MAIN,
            runtimeMap,
            forFieldName,
        )
    }
}
