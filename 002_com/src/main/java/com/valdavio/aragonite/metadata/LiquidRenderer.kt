/*
 * Adapts an ExploreMetadataSerializer to the LiquidHandler interface by passing each call to a
 * renderer built from the serializer's explore model, explore name, query parameters and user
 * attributes. The renderer is created lazily by whichever override runs first. The serializer's
 * user attribute map and query parameters are therefore read at that moment rather than at
 * construction. Later calls reuse the same renderer, so changes made to the serializer afterwards
 * are not seen.
 */
package com.valdavio.aragonite.metadata

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.FieldFromView
import com.valdavio.aragonite.interfaces.LiquidContext
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.aragonite.interfaces.QueryParams
import com.valdavio.liquid.LiquidTemplate

class LiquidRenderer(private val serializer: ExploreMetadataSerializer) : LiquidHandler {
    private val lazyInitRenderer by lazy {
        val uAMap = serializer.userAttributeMap
        // Keeps every default internal parameter except the user attribute map, which is replaced
        // by the serializer's map so that Liquid resolves the caller's attributes.
        val relevantInternalParams = object :
            QueryInternalParameters by Aragonite.defaultInternalParameters {
            override val userAttributeMap: Map<String, QueryInternalParameters.UserAttributeInfo> = uAMap
        }
        // When the serializer has no query parameters, an empty map is passed instead of null.
        Aragonite.createLiquidRenderer(
            serializer.explore.model,
            serializer.explore.name,
            serializer.queryParams?.asMap() ?: emptyMap(),
            relevantInternalParams
        )
    }

    override fun createLiquidTemplate(
        liquidString: String,
        viewNameContext: String,
        forField: FieldFromView?,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        liquidRenderType: LiquidHandler.LiquidRenderType
    ) = lazyInitRenderer.createLiquidTemplate(
        liquidString,
        viewNameContext,
        forField,
        fileAndLineNum,
        liquidRenderType
    )

    override fun createLiquidContext(
        viewNameContext: String,
        renderType: LiquidHandler.LiquidRenderType,
        fileAndLineNum: LookmlErrorCollector.FileAndLineNumber?,
        totalsContext: QueryParams.TotalsContext,
        runtimeMap: Map<String, Any?>,
        forFieldName: String?
    ) = lazyInitRenderer.createLiquidContext(
        viewNameContext,
        renderType,
        fileAndLineNum,
        totalsContext,
        runtimeMap,
        forFieldName
    )

    override fun renderLiquid(
        liquidString: String,
        liquidTemplate: LiquidTemplate,
        liquidContext: LiquidContext
    ) = lazyInitRenderer.renderLiquid(liquidString, liquidTemplate, liquidContext)
}
