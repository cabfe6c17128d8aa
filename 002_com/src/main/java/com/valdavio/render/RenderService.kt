package com.valdavio.render

import java.util.Collections

object RenderService {
    fun render(
            renderType: RenderType,
            pageSize: PageSize,
            landscape: Boolean = false,
            viewportWidth: Int,
            viewportHeight: Int,
            pageVisits: Iterable<PageVisit>,
            enableDebugging: Boolean = false,
            localRenderPort: Int? = null
    ): RendererResult {
        return try {
            // A -1 viewport dimension selects a default: 1680 wide or 600 high.
            renderInChromium(enableDebugging, localRenderPort) { renderSession ->
                val viewportDimensions = computeInitialViewport(
                        pageSize,
                        landscape,
                        if (viewportWidth == -1) 1680 else viewportWidth,
                        if (viewportHeight == -1) 600 else viewportHeight
                )
                renderSession.visibleSize = viewportDimensions
                // Options carry across visits: a scripted visit receives what the previous
                // scripted visit returned.
                var pngCaptureOptions = Collections.emptyList<PngCaptureOptions>()
                var pageVistListIndex = 0

                // The index keeps promise names distinct, e.g. renderClientPromise_1 for the
                // second visit.
                pageVisits.forEach { visit ->
                    val promiseName = "window.renderClientPromise_$pageVistListIndex"

                    if (visit.script != null) {
                        val newDocumentScriptWithSetup = wrapRenderScriptForEvaluationOnNewDocument(
                                visit.script,
                                pngCaptureOptions,
                                promiseName,
                                visit.assets
                        )
                        renderSession.addScriptToEvaluateOnNewDocument(newDocumentScriptWithSetup)
                    }

                    // Asset setters are registered after the script wrapper and before navigation.
                    visit.assets?.forEach {
                        val newDocumentScriptWithSetup = createAssetSetter(it.type, it.value)
                        renderSession.addScriptToEvaluateOnNewDocument(newDocumentScriptWithSetup)
                    }

                    renderSession.navigate(visit.url)

                    renderSession.waitDocumentReady(300000)

                    val location = renderSession.session.location
                    // Still on a chrome or about page: the navigation failed
                    if (location.startsWith("chrom") || location.startsWith("about")) {
                        throw RenderException("Failed to navigate to ${visit.url}")
                    }

                    if (visit.script != null) {
                        // Evaluated only after navigation succeeded; the result feeds later visits
                        // and the final capture.
                        pngCaptureOptions = evalScript(renderSession, promiseName)
                    }

                    pageVistListIndex++
                }

                return@renderInChromium RendererSuccess("Rendered successfully $renderType", when (renderType) {
                    RenderType.PDF -> {
                        if (pngCaptureOptions.isEmpty()) {
                            listOf(renderPdf(
                                    renderSession,
                                    pageSize,
                                    landscape,
                                    viewportDimensions.scale
                            ))
                        } else {
                            throw RenderException("You cannot capture PNGs while rendering a PDF.")
                        }
                    }
                    RenderType.PNG, RenderType.JPG -> {
                        // True only when the caller gave both dimensions, not the -1 defaults.
                        renderImage(renderSession, pngCaptureOptions, viewportWidth != -1
                                && viewportHeight != -1, renderType)
                    }
                }, renderSession.logEntries)
            }
        } catch (e: Exception) {
            // Any exception, including failed navigation, is returned as RendererFail instead of
            // thrown.
            RendererFail(e)
        }
    }
}
