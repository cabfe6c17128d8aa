/*
 * Renders a sequence of page visits in a Chromium tab over the DevTools protocol, producing a PDF
 * or PNG/JPG images. RenderService.render sizes the viewport and then calls renderInChromium,
 * which creates an isolated browser context and adds listeners for certificate errors, console
 * logging and request blocking. It checks the browser with a file navigation, hands a
 * RenderSession to the render lambda, and retries when Chromium fails to start. For each visit the
 * user script is wrapped into a promise installed on new documents, and after navigation
 * evalScript awaits it and reads back the capture options. Those options seed the next visit and
 * finally drive renderImage or renderPdf.
 */
package com.valdavio.render

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import io.webfolder.cdp.event.fetch.RequestPaused
import io.webfolder.cdp.event.runtime.ConsoleAPICalled
import io.webfolder.cdp.event.runtime.ExceptionThrown
import io.webfolder.cdp.event.security.CertificateError
import io.webfolder.cdp.logger.CdpLoggerType
import io.webfolder.cdp.session.Session
import io.webfolder.cdp.session.SessionFactory
import io.webfolder.cdp.type.constant.ObjectSubtypeHint
import io.webfolder.cdp.type.constant.ObjectType
import io.webfolder.cdp.type.network.ErrorReason
import io.webfolder.cdp.type.fetch.RequestPattern
import io.webfolder.cdp.type.fetch.RequestStage
import io.webfolder.cdp.type.runtime.ExceptionDetails
import io.webfolder.cdp.type.runtime.RemoteObject
import io.webfolder.cdp.type.security.CertificateErrorAction
import java.net.URL
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections

/**
 * Read once at load time by renderAccessRestrictionsEnabled. Only the value "true", in any letter
 * case, turns restrictions off; an unset variable, or values such as "1" or "yes", keeps them on.
 */
private const val DISABLE_RENDER_ACCESS_RESTRICTIONS_ENV_VAR: String =
    "DISABLE_RENDER_ACCESS_RESTRICTIONS"
/**
 * When this is unset or not an integer, pngQuality falls back to DEFAULT_PNG_QUALITY; for example,
 * "high" gives 100.
 */
private const val PNG_QUALITY_ENV_VAR: String = "PNG_QUALITY"
private const val DEFAULT_PNG_QUALITY: Int = 100

/**
 * Set to "true" to disable all of the built-in restrictions around what local resources rendering scripts can
 * access. This will allow JavaScript run during rendering to access local network resources.
 */
private val renderAccessRestrictionsEnabled: Boolean =
    !System.getenv(DISABLE_RENDER_ACCESS_RESTRICTIONS_ENV_VAR).equals("true", ignoreCase = true)

/**
 * Quality value provided to PNG rendering methods.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal val pngQuality: Int = System.getenv(PNG_QUALITY_ENV_VAR)?.toIntOrNull() ?: DEFAULT_PNG_QUALITY

/**
 * Runs doRender against a newly prepared RenderSession and returns its value. Each attempt gets a
 * Chromium instance from runWithChromium and a new browser context, which is disposed afterwards.
 * A ChromiumProcessInitializationFailure, including one raised by validateRenderSession, leads to
 * another attempt, up to CHROMIUM_RETRY_ATTEMPTS (3); after that a RenderException is thrown. Any
 * other exception, including one from doRender, propagates at once without a retry.
 */
internal fun <T> renderInChromium(
    enableDebugging: Boolean,
    localRenderPort: Int? = null,
    doRender: (RenderSession) -> T
): T {
    // Order matters here: the domains are enabled and every listener, including the request
    // interceptor, is registered before the first navigation in validateRenderSession, so even
    // that load is observed.
    val sessionSetup = { session: Session, chromiumInstance: ChromiumInstance ->
        val renderSession = RenderSession(session)

        val command = session.command
        command.page.enable()
        command.runtime.enable()
        command.security.enable()
        command.network.enable()

        // Enable certificate error overrides so we can tell the difference between localhost and
        // non localhost resources.
        command.security.setOverrideCertificateErrors(true)
        session.addEventListener { _, event ->
            if (event is CertificateError) {
                val hostName = URL(event.requestURL).host
                val certificateErrorAction = if (hostName == "localhost")
                    CertificateErrorAction.Continue
                else
                    CertificateErrorAction.Cancel
                session.command.security.handleCertificateError(event.eventId, certificateErrorAction)
            }
        }

        if (renderAccessRestrictionsEnabled) {
            // Skipped entirely when DISABLE_RENDER_ACCESS_RESTRICTIONS is "true"; in that case no
            // Fetch patterns are registered and no request is paused.
            addRequestInterceptor(session, renderSession, localRenderPort)
        }

        addDebuggingFeatures(session, renderSession)

        // This will throw an exception if we notice the browser in an invalid state.
        validateRenderSession(renderSession, chromiumInstance)

        if (enableDebugging) {
            // Runs before doRender. It throws RenderException when the session's target cannot be
            // found, and that exception is not retried.
            openDebuggingTab(session, chromiumInstance.port)
        }

        try {
            doRender(renderSession)
        } finally {
            // This runs even when doRender throws, and by Kotlin's finally semantics an exception
            // thrown here replaces doRender's exception.
            renderSession.assertValid()
        }
    }
    // The return inside this inline repeat exits renderInChromium with the first successful
    // attempt's value.
    repeat(CHROMIUM_RETRY_ATTEMPTS) {
        try {
            return runWithChromium { chromiumInstance ->
                val factory = SessionFactory(chromiumInstance.port, CdpLoggerType.Log4j)
                // Each DevTools call over this socket waits up to DEVTOOLS_API_FUNCTION_TIMEOUT,
                // five minutes, for a reply.
                factory.setWebSocketReadTimeout(DEVTOOLS_API_FUNCTION_TIMEOUT)
                // A separate browser context per attempt keeps this render's storage apart from
                // other contexts; the finally block disposes of it even when the session fails.
                val browserContextId = factory.createBrowserContext()
                try {
                    factory.create(browserContextId).use { session ->
                        sessionSetup(session, chromiumInstance)
                    }
                } finally {
                    factory.disposeBrowserContext(browserContextId)
                }
            }
        } catch (e: ChromiumProcessInitializationFailure) {
            // Swallow ChromiumProcessInitializationFailure exceptions so the render is retried.
        }
    }
    throw RenderException("Chromium was in an invalid state.")
}

private fun validateRenderSession(renderSession: RenderSession, chromiumInstance: ChromiumInstance) {
    // Navigating to the PID file should always succeed if Chromium is working properly. If it
    // returns an error, this Chromium instance is treated as unusable so a different one can
    // handle the rendering.
    val navigationResponse = renderSession.navigate("file://${chromiumInstance.pidFile.absolutePath}")
    if (navigationResponse.errorText != null) {
        throw ChromiumProcessInitializationFailure()
    }
}

@Suppress("DuplicatedCode")
private fun addDebuggingFeatures(session: Session, renderSession: RenderSession) {
    // Both branches append to the render session's log. Console calls get one timestamped line per
    // argument, while thrown exceptions get only the serialized exception value, with no
    // timestamp.
    session.addEventListener { _, event ->
        if (event is ConsoleAPICalled) {
            for (arg in event.args) {
                val objectWriter = objectMapper.writerWithDefaultPrettyPrinter()
                // Each argument's value is pretty-printed as JSON, so a string argument hi is
                // logged with quotes as "hi" and the number 3 as 3.
                val message = objectWriter.writeValueAsString(arg.value)
                val timestamp = formatter.format(LocalDateTime.now())
                renderSession.addToLog("\n${timestamp}: ${event.type.name}: ${message}")
            }
        } else if (event is ExceptionThrown) {
            val objectWriter = objectMapper.writerWithDefaultPrettyPrinter()
            // Because the chain is null-safe, missing details or a missing exception serialize as
            // null and the log receives the text null.
            val message = objectWriter.writeValueAsString(event.exceptionDetails?.exception?.value)
            renderSession.addToLog("\n$message")
        }
    }
}

/**
 * Finds this session's target in the instance's /json/list, builds the DevTools frontend URL on
 * the same port, and opens it in a separate browser expected on port 9222, waiting up to
 * DEVTOOLS_LOAD_TIMEOUT ms for it to load. If that browser can't be reached, only a hint is
 * printed; a missing target throws RenderException.
 */
private fun openDebuggingTab(session: Session, port: Int) {
    val sessionInfo = URL("http://localhost:${port}/json/list").openStream().use {
        // Only id and devtoolsFrontendUrl must be present, since DevtoolsSession ignores unknown
        // fields.
        objectMapper.readValue<List<DevtoolsSession>>(it.bufferedReader(), object : TypeReference<List<DevtoolsSession>>(){})
    }.firstOrNull { devtoolsSession ->
        devtoolsSession.id == session.targetId
    }
    if (sessionInfo != null) {
        val url = "http://localhost:${port}${sessionInfo.devtoolsFrontendUrl}"
        try {
            val tab = SessionFactory(9222).create().navigate(url)
            // Wait for page to load.
            tab.waitDocumentReady(DEVTOOLS_LOAD_TIMEOUT)
            return
        } catch(e: Exception) {
            System.err.println(
                "Chromium was not started for visual debugging. Start Chromium  " +
                "in headed mode with '--remote-debugging-port=9222' to get the Devtools UI."
            )
            return
        }
    }
    throw RenderException("Failed to find the tab that matches our render session " +
        "which is necessary for enabling debugging tools.")
}

/**
 * Blocks page requests to localhost ports other than localRenderPort, and to loopback and
 * private-network address prefixes. The Fetch domain pauses matching requests at the request
 * stage; each one is then recorded on the RenderSession and failed with Aborted. Without
 * localRenderPort, every localhost URL is blocked.
 */
private fun addRequestInterceptor(
    session: Session,
    renderSession: RenderSession,
    localRenderPort: Int? = null
) {
    val networkLevelLocalUrls = if (localRenderPort != null) {
        // The port's decimal digits; for example, 8080 gives [8, 0, 8, 0].
        val portDigits = localRenderPort.toString().map { it.toString().toInt() }

        // Collects port prefixes that diverge from the render port, so every localhost port except the
        // render port itself is matched.
        fun recursivelyGetNewPatterns(
            currentPattern: String,
            intIndex: Int,
            list: MutableList<String>
        ) {
            // Past the last digit, the prefix equals the render port, so only longer ports are
            // added by appending one more digit; the render port itself gets no pattern.
            if (intIndex >= portDigits.size) {
                (0..9).forEach { list.add(currentPattern + it) }
                return
            }

            (0..9).forEach {
                // Worked example for port 80. At index 0, digits 0 to 7 and 9 are added and 8
                // recurses. At index 1, digits 1 to 9 give 81 to 89 and 0 recurses. Past the end,
                // 800 to 809 are added. So localhost:80/ passes, while :443 and :8000 match.
                if (it == portDigits[intIndex]) {
                    recursivelyGetNewPatterns(currentPattern + it, intIndex + 1, list)
                } else {
                    list.add(currentPattern + it)
                }
            }
        }

        // Each prefix p becomes the glob *://localhost:p*, which matches every port starting with
        // p.
        mutableListOf<String>().also {
            recursivelyGetNewPatterns("", 0, it)
        }.mapTo(mutableListOf()) {
            "*://localhost:$it*"
        }.apply {
            // In the case where we are on a default port, we will add another variant without the "localhost:"
            // prefix since requests can be made to default ports without specifying the port.
            if (localRenderPort == 443) {
                // Default https port
                add("http://localhost/*")
            } else if (localRenderPort == 80) {
                // Default http port
                add("https://localhost/*")
            } else {
                // For a non-default render port, URLs with no explicit port (implied 80 or 443)
                // are blocked for both schemes.
                add("*://localhost/*")
            }
        }
    } else {
        // Without a render port, every localhost URL, with or without a port, is paused and
        // failed.
        listOf("*://localhost*")
    }

    // Register an interceptor that cancels the local resource request (javascript localhost access
    // check). Chromium dropped Network.setRequestInterception, so this pauses requests via Fetch.
    session.command.fetch.enable(
        // The wildcard is there to handle host names like 'localhost:5000'.
        (networkLevelLocalUrls + localResourcePatterns).map {
            // The request stage pauses each request before it is sent, so failRequest stops it
            // before any network traffic.
            RequestPattern().apply {
                urlPattern = it
                requestStage = RequestStage.Request
            }
        },
        false
    )
    // Only URLs matching the patterns above are paused, so each RequestPaused event here is
    // handled as a blocked access.
    session.addEventListener { _, event ->
        if (event is RequestPaused) {
            // Record the access attempt on the render session so the render is rejected with it.
            renderSession.setProtectedResourceAccessAttempt(event.request.url)

            System.err.println("Chromium attempted to access a protected resource: ${event.request.url}")

            // Cancel the request.
            session.command.fetch.failRequest(event.requestId, ErrorReason.Aborted)
        }
    }
}

/**
 * Prints the current page to PDF and wraps it as a PDF Result. FitToContent sizes the paper to the
 * page content; other sizes use their own width and height in inches. The scale is passed through,
 * and render() supplies the viewport scale from computeInitialViewport.
 */
internal fun renderPdf(
    renderSession: RenderSession,
    pageSize: PageSize,
    landscape: Boolean,
    scale: Double
): Result {
    return if (pageSize == PageSize.FitToContent) {
        // For example, content of 1920 by 960 CSS pixels becomes a 20 by 10 inch page at 96 pixels
        // per inch.
        val contentSize = renderSession.getContentSize()

        // Printing to PDF is measured in inches.
        renderSession.printToPdf(
            contentSize.width / DPI,
            contentSize.height / DPI,
            true,
            landscape,
            scale
        )
    } else {
        renderSession.printToPdf(
            pageSize.width,
            pageSize.height,
            false,
            landscape,
            scale
        )
    }.let {
        Result(
            it,
            RenderType.PDF
        )
    }
}

/**
 * Render the given session to an image result.
 *
 * Since this can do multiple capturePartialPng calls, this will return a list of results to render.
 */
internal fun renderImage(
    renderSession: RenderSession,
    pngCaptureOptions: List<PngCaptureOptions>,
    constrainToViewport: Boolean,
    renderType: RenderType
): List<Result> {
    // The viewport is first resized to the full content at scale 1.0, so both region captures and
    // the full screenshot cover the whole page rather than the initial viewport.
    val contentSize = renderSession.getContentSize()
    renderSession.setVisibleSize(
        ViewportDimensions(contentSize.width.toInt(), contentSize.height.toInt(), 1.0)
    )
    // Each option yields one Result tagged with its imageContext. The viewport widens when the
    // region is wider than the content: for example, content 1200 wide with an option width of
    // 1500 gives a 1500-wide viewport, while the height stays at the content height.
    return if (pngCaptureOptions.isNotEmpty())
        pngCaptureOptions.map { options ->
            // Adjust the width if the capture is meant to be wider than the content size.
            val width =
                if (contentSize.width < options.width) options.width.toInt()
                else contentSize.width.toInt()
            renderSession.setVisibleSize(
                ViewportDimensions(width, height = contentSize.height.toInt(), 1.0)
            )
            Result(
                renderSession.captureScreenshot(
                    options.x,
                    options.y,
                    options.width,
                    options.height,
                    renderType
                ),
                renderType,
                options.imageContext
            )
        }
    else {
        // With no options there is one screenshot. render() passes constrainToViewport as true
        // only when both width and height were given explicitly rather than as DYNAMIC_DIMENSION.
        listOf(
            Result(
                renderSession.captureScreenshot(constrainToViewport, renderType),
                renderType
            )
        )
    }
}

/**
 * Builds the JavaScript installed on each new document for one visit. The script block becomes the
 * initializer of renderScriptFunction and is called with capturePartialPng and the decoded assets,
 * so it has to be a function expression. Its completion resolves the global promiseName with the
 * options list as a JSON string, which evalScript reads. optionsList starts with earlier visits'
 * options, so captures accumulate.
 */
internal fun wrapRenderScriptForEvaluationOnNewDocument(
    scriptBlock: String,
    pngCaptureOptions: List<PngCaptureOptions>,
    promiseName: String,
    renderAssets: List<PageVisitAsset>? = null
): String {
    val serializedPngCaptureOptions = objectMapper.writeValueAsString(pngCaptureOptions)
    // Assets travel as Base64 of UTF-8 JSON: a list of {type, dataKey} maps with the bytes read as
    // UTF-8 text. atob plus TextDecoder reverse this in the page, so quotes or non-ASCII text
    // cannot break the literal. With no assets the JSON is null, so renderAssets is null in the
    // page.
    val base64EncodedAssets = Base64.getEncoder().encodeToString(
        objectMapper.writeValueAsBytes(
            renderAssets?.map { asset ->
                mapOf(
                    "type" to asset.type,
                    "dataKey" to String(asset.value)
                )
            }
        )
    )

    // The outer braces keep the consts out of the page's global scope. Since a promise settles
    // only once, a script that finishes after the SCRIPT_TIMEOUT rejection has no effect, and an
    // error thrown synchronously is caught before the promise chain exists.
    return """
        {
            const renderScriptFunction =
                ${scriptBlock.trimIndent().prependIndent(" ".repeat(16)).trimStart()}

            const optionsList = $serializedPngCaptureOptions;
            const renderAssets = JSON.parse(new TextDecoder().decode(
                Uint8Array.from(atob('$base64EncodedAssets'), c => c.charCodeAt(0))));

            const capturePartialPng = (x, y, height, width, imageContext) => {
                optionsList.push({x, y, height, width, imageContext});
            }

            const promiseWrapper = (resolve, reject) => {
                // Protect us against hung pages.
                setTimeout(() => reject("Script timed out."), $SCRIPT_TIMEOUT);

                // Use a try/catch block along with a 'then' catch to handle errors
                // in synchronous and asynchronous blocks.
                try {
                    Promise.resolve(
                        renderScriptFunction({capturePartialPng, renderAssets})
                    ).then(
                        () => resolve({
                            pngCaptureOptions: JSON.stringify(optionsList)
                        }),
                        reject
                    )
                } catch (e) {
                    reject(e)
                }
            }

            $promiseName = new Promise(promiseWrapper)
        }
    """.trimIndent()
}

/**
 * The getter decodes the asset's UTF-8 text on every read. The property stays configurable, so a
 * later visit's asset of the same assetType replaces it.
 */
internal fun createAssetSetter(assetType: RenderAssetType, assetValue: ByteArray): String {
    // Base64 keeps arbitrary bytes from breaking the quoted JS literal. The shared global object
    // is created only when it is missing, so several setters add properties to the same object.
    val b64Value = Base64.getEncoder().encodeToString(assetValue)
    return """
        {
            if (!$GLOBAL_ASSETS_REFERENCE) {
                $GLOBAL_ASSETS_REFERENCE = {}
            }
            Object.defineProperty($GLOBAL_ASSETS_REFERENCE, '$assetType', {
                configurable: true,
                get() {
                    return new TextDecoder().decode(Uint8Array.from(atob('$b64Value'), c => c.charCodeAt(0)))
                }
            })
        }
    """.trimIndent()
}

/**
 * Turns a failed script evaluation into a RenderException, choosing the message in this order: a
 * returned Error object's description; the details text when a stack trace exists; a thrown
 * string's value; for a thrown object, its map values joined by commas (for example, {code: 5,
 * msg: "bad"} gives "5,bad"), or else its JSON; otherwise the details text. When neither input
 * signals an error, it returns normally.
 */
internal fun checkScriptResultForErrors(
    remoteObject: RemoteObject?,
    exceptionDetails: ExceptionDetails?
) {
    if (remoteObject?.subtype == ObjectSubtypeHint.Error) {
        throw RenderException(remoteObject.description)
    } else if (exceptionDetails is ExceptionDetails) {
        if (exceptionDetails.stackTrace != null) {
            throw RenderException(exceptionDetails.text)
        } else if (ObjectType.String == exceptionDetails.exception?.type) {
            throw RenderException(exceptionDetails.exception!!.value.toString())
        } else if (ObjectType.Object == exceptionDetails.exception?.type) {
            val remoteValue = exceptionDetails.exception!!.value
            if (remoteValue is Map<*, *>) {
                throw RenderException(remoteValue.values.joinToString(","))
            } else {
                throw RenderException(objectMapper.writeValueAsString(exceptionDetails.exception!!.value))
            }
        } else {
            throw RenderException(exceptionDetails.text)
        }
    }
}

/**
 * Awaits the visit's promise through the RenderSession and returns the capture options the wrapper
 * resolved with. A missing result, a non-map value, or a missing or non-string pngCaptureOptions
 * entry each raise a RenderException with its own message. Missing JSON fields take the
 * PngCaptureOptions constructor defaults.
 */
internal fun evalScript(
    renderSession: RenderSession,
    promiseName: String
): List<PngCaptureOptions> {
    val scriptResult = renderSession.evaluatePromise(promiseName)
        ?: throw RenderException("An unknown error occurred during rendering.")
    checkScriptResultForErrors(scriptResult.result, scriptResult.exceptionDetails)
    return when (val value = scriptResult.result?.value) {
        is Map<*, *> -> when (val serializedCaptureOptions = value["pngCaptureOptions"]) {
            is String -> objectMapper.readValue(serializedCaptureOptions)
            null -> throw RenderException("Unexpected result from script.")
            else -> throw RenderException("Expected JSON options back from script.")
        }
        null -> throw RenderException("An unknown error occurred during rendering.")
        else -> throw RenderException(
            "Unexpected result from script, was expecting Map, got  ${value::class.java.simpleName}"
        )
    }
}

/**
 * Computes the viewport for the first page load. FitToContent keeps scale 1.0. A fixed page size
 * scales the viewport so that its width spans the paper's width, or the paper's height when
 * landscape: for example, a page 8.5 inches wide with a 1680 px viewport gives 8.5 × 96 / 1680 ≈
 * 0.486.
 */
fun computeInitialViewport(
    pageSize: PageSize,
    landscape: Boolean,
    viewportWidth: Int,
    viewportHeight: Int
): ViewportDimensions {
    return if (pageSize == PageSize.FitToContent) {
        ViewportDimensions(
            viewportWidth,
            viewportHeight,
            1.0
        )
    } else {
        if (landscape) {
            ViewportDimensions(
                viewportWidth,
                viewportHeight,
                pageSize.height * DPI / viewportWidth
            )
        } else {
            ViewportDimensions(
                viewportWidth,
                viewportHeight,
                pageSize.width * DPI / viewportWidth
            )
        }
    }
}

private const val PAGE_LOAD_TIMEOUT: Int = 300 * 1000 // 5 minutes
private const val SCRIPT_TIMEOUT: Int = 25 * 60 * 1000 // 25 minutes
private const val DEVTOOLS_API_FUNCTION_TIMEOUT: Int = 300 * 1000 // 5 minutes
/**
 * The number of milliseconds the DevTools frontend tab may take to become document-ready.
 */
private const val DEVTOOLS_LOAD_TIMEOUT: Int = 5000
const val MAX_LOG_LINE_LENGTH: Int = 2500
const val MAX_TOTAL_LOG_SIZE: Int = MAX_LOG_LINE_LENGTH * 2
private const val DEFAULT_PAGE_WIDTH: Int = 1680
private const val DEFAULT_PAGE_HEIGHT: Int = 600
/**
 * CSS pixels per inch.
 */
private const val DPI: Int = 96
/**
 * The single S letter prints tenths of a second, so a time is shown as, for example, 14:03:05.3.
 */
private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S")
/**
 * render() appends _ and the visit index, giving window.renderClientPromise_0,
 * window.renderClientPromise_1 and so on, one per visit.
 */
private const val GLOBAL_PROMISE_REFERENCE_NAME: String = "window.renderClientPromise"
/**
 * Each createAssetSetter script defines properties on this object, one per RenderAssetType name.
 */
const val GLOBAL_ASSETS_REFERENCE = "window.renderAssets"
const val CHROMIUM_RETRY_ATTEMPTS: Int = 3
/**
 * Passed as width or height to render() to request the 1680 by 600 default, and to stop image
 * captures from being constrained to the viewport.
 */
const val DYNAMIC_DIMENSION = -1
internal val CHROMIUM_VALID_SCALE_RANGE = (0.1..2.0)

/**
 * A shared Jackson mapper; the Kotlin module lets it build data classes such as PngCaptureOptions
 * and DevtoolsSession through their constructors.
 */
private val objectMapper = ObjectMapper()
    .registerModule(KotlinModule())

/*
    Wildcard URL patterns for loopback and private network hosts that render scripts may not access.
 */
private val localResourcePatterns = listOf(
    "*://loopback*",
    "*://10.*",
    "*://172.*",
    "*://192.*",
    "*://127.*",
    "*://169.*",
    "*://0.0.0.0*",
    "*://::1*",
    "*://[::1*",
    "*0:0:0:0:0:0:0:1*",
)

object RenderService {
    // Renders pageVisits in order within one Chromium session, then produces output from the last
    // loaded page: a single PDF, or one image per capture option, or one full screenshot. Every
    // exception, including a RenderException from validation or navigation, is returned as
    // RendererFail instead of being thrown. Capture options present during a PDF render are
    // rejected.
    fun render(
            type: RenderType,
            pageSize: PageSize,
            landscape: Boolean = false,
            width: Int,
            height: Int,
            pageVisits: Iterable<PageVisit>,
            enableDebugging: Boolean = false,
            localRenderPort: Int? = null
    ): RendererResult {
        return try {
            renderInChromium(enableDebugging, localRenderPort) { renderSession ->
                val viewportDimensions = computeInitialViewport(
                        pageSize,
                        landscape,
                        if (width == DYNAMIC_DIMENSION) DEFAULT_PAGE_WIDTH else width,
                        if (height == DYNAMIC_DIMENSION) DEFAULT_PAGE_HEIGHT else height
                )
                // This is set before the first navigation so that pages lay out at the intended
                // width and scale.
                renderSession.setVisibleSize(viewportDimensions)
                // Carries capture options across visits. Each scripted visit starts from these and
                // replaces them with its own result, while unscripted visits leave them unchanged.
                var pngCaptureOptions = Collections.emptyList<PngCaptureOptions>()
                var pageVisitListIndex = 0

                pageVisits.forEach { visit ->
                    val promiseName = "${GLOBAL_PROMISE_REFERENCE_NAME}_$pageVisitListIndex"

                    // The wrapper is removed after this visit, so it doesn't run again on later pages.
                    val scriptIdentifier = if (visit.script != null) {
                        // The distinct per-visit promise name keeps an earlier visit's promise
                        // from being read as this visit's result.
                        val newDocumentScriptWithSetup = wrapRenderScriptForEvaluationOnNewDocument(
                                visit.script,
                                pngCaptureOptions,
                                promiseName,
                                visit.assets
                        )
                        renderSession.addScriptToEvaluateOnNewDocument(newDocumentScriptWithSetup)
                    } else null

                    // Unlike the wrapper, these setter scripts stay registered, so later pages
                    // also define the assets.
                    visit.assets?.forEach {
                        val newDocumentScriptWithSetup = createAssetSetter(it.type, it.value)
                        renderSession.addScriptToEvaluateOnNewDocument(newDocumentScriptWithSetup)
                    }

                    // The scripts registered above take effect only on documents created after
                    // registration, which is why they are added before navigating.
                    renderSession.navigate(visit.url)

                    renderSession.waitDocumentReady(PAGE_LOAD_TIMEOUT)

                    val location = renderSession.session.location
                    // Still on a chrome or about page: the navigation failed
                    if (location.startsWith("chrom") || location.startsWith("about")) {
                        throw RenderException("Failed to navigate to ${visit.url}")
                    }

                    if (visit.script != null) {
                        // Blocks until the visit's promise settles; a rejection or timeout
                        // surfaces as a RenderException through checkScriptResultForErrors.
                        pngCaptureOptions = evalScript(renderSession, promiseName)
                    }
                    scriptIdentifier?.let(renderSession::removeScriptToEvaluateOnNewDocument)

                    pageVisitListIndex++
                }

                // The output comes from whichever page is loaded after the last visit.
                return@renderInChromium RendererSuccess("Rendered successfully $type", when (type) {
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
                        renderImage(renderSession, pngCaptureOptions, width != DYNAMIC_DIMENSION
                                && height != DYNAMIC_DIMENSION, type)
                    }
                }, renderSession.logEntries)
            }
        } catch (e: Exception) {
            RendererFail(e)
        }
    }
}
