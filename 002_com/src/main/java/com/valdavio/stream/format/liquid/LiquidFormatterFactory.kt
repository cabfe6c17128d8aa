/*
 * Builds a LiquidFormatter for one field from LiquidMetadata. It creates a Liquid renderer for the
 * model, explore and query parameters, parses the field's html into a template through that
 * renderer, and hands the same renderer to a StreamLiquidContext. A parse failure becomes a
 * LiquidErrorFormatter carrying the parse message, so a template error gives every cell that
 * message instead of failing the caller. The fixed file-and-line placeholder is shared by template
 * creation and the context.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.Aragonite
import com.valdavio.aragonite.interfaces.LiquidHandler
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.Model
import com.valdavio.aragonite.interfaces.QueryInternalParameters
import com.valdavio.liquid.LiquidParseException
import com.valdavio.liquid.LiquidTemplate
import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.format.CellFormatter

object LiquidFormatterFactory {
    /**
     * This single placeholder location object goes to every template and context that the factory
     * builds.
     */
    private val fileAndLineNum = LookmlErrorCollector.FileAndLineNumber("_", 1)

    /**
     * This is the main method to be called by callers wanting to create a [LiquidFormatter].
     */
    fun create(
        liquidMetadata: LiquidMetadata,
        renderFormatter: CellFormatter,
        lookmlFieldType: LookmlFieldType,
        swallowRenderErrors: Boolean = false,
        renderType: LiquidHandler.LiquidRenderType = LiquidHandler.LiquidRenderType.HTML,
    ): CellFormatter {
        // Created outside the try block, so an exception raised while creating the renderer
        // reaches the caller instead of becoming an error formatter.
        val liquidRenderer = createRenderer(
            model = liquidMetadata.model,
            exploreName = liquidMetadata.exploreName,
            queryParams = liquidMetadata.queryParams,
            internalParams = liquidMetadata.internalParams,
        )

        return try {
            LiquidFormatter(
                liquidTemplate = createTemplate(
                    liquidRenderer, liquidMetadata.model, liquidMetadata.exploreName, liquidMetadata.fieldName,
                    liquidMetadata.html, liquidMetadata.viewName, renderType,
                ),
                streamLiquidContext = StreamLiquidContext(
                    liquidRenderer = liquidRenderer,
                    viewName = liquidMetadata.viewName,
                    fileAndLineNum = fileAndLineNum,
                    forFieldName = liquidMetadata.fieldName,
                ),
                lookmlFieldType = lookmlFieldType,
                linkMetadata = liquidMetadata.linkMetadata,
                mutableRuntimeMap = emptyMap<String, Any?>(),
                renderFormatter = renderFormatter,
                swallowRenderErrors = swallowRenderErrors,
                staticLink = liquidMetadata.staticLink,
            )
        } catch (e: LiquidParseException) {
            // Falls back to fixed text when the exception has no message.
            LiquidErrorFormatter(e.message ?: "LiquidParseException")
        }
    }

    private fun createRenderer(
        model: Model,
        exploreName: String,
        queryParams: Map<String, Any?>,
        internalParams: QueryInternalParameters,
    ): LiquidHandler =
        Aragonite.createLiquidRenderer(model, exploreName, queryParams, internalParams)

    private fun createTemplate(
        liquidRenderer: LiquidHandler,
        model: Model,
        exploreName: String,
        fieldName: String,
        html: String,
        viewName: String,
        renderType: LiquidHandler.LiquidRenderType,
    ): LiquidTemplate {
        // Resolves the field in the explore using the model's dev-mode flag, so the template is
        // compiled against that field's definition.
        val forField = model.explore(exploreName, model.isDevMode).getField(fieldName, true)
        return liquidRenderer.createLiquidTemplate(html, viewName, forField, fileAndLineNum, renderType)
    }
}
