/*
 * Wraps a Chrome DevTools Protocol session to render a page to PDF, PNG or JPEG, run scripts and
 * keep a log with a size limit. Every call goes through the session getter, which runs assertValid
 * first. Once setProtectedResourceAccessAttempt records a URL, the session is closed and any later
 * call throws RenderException. Screenshots take their clip from either the layout viewport or the
 * full content size. evaluatePromise keeps awaiting a script's promise until it resolves or its
 * time limit passes.
 */
package com.valdavio.render

import io.webfolder.cdp.session.Session
import io.webfolder.cdp.type.constant.ImageFormat
import io.webfolder.cdp.type.dom.Rect
import io.webfolder.cdp.type.page.LayoutViewport
import io.webfolder.cdp.type.page.NavigateResult
import io.webfolder.cdp.type.page.Viewport
import io.webfolder.cdp.type.runtime.AwaitPromiseResult
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class RenderSession {
    /**
     * The getter checks validity on every read, including the reads made by this class's own
     * methods.
     */
    var session: Session
        get() {
            assertValid()
            return field
        }
    /**
     * Trimming replaces this with a new buffer, so a reference taken earlier stops getting entries
     * after the log first overflows.
     */
    var logEntries: StringBuffer

    // URL of a protected resource that an attempt was made to access
    private val protectedResourceAccessAttemptUrl = AtomicReference<String>()

    constructor(session: Session) {
        this.logEntries = StringBuffer()
        this.session = session
    }

    /**
     * Checks that this object is still valid for use. It will not be valid if a protected resource was tried to access.
     *
     * @throws RenderException If this object is no longer valid for use.
     */
    fun assertValid() {
        val protectedResourceAccessAttemptUrl = this.protectedResourceAccessAttemptUrl.get()
        if (protectedResourceAccessAttemptUrl != null) {
            throw RenderException("An attempt was made to access a protected resource: [$protectedResourceAccessAttemptUrl].")
        }
    }

    /**
     * Sets a flag indicating that this resource has been accessed, then quits and closes the session.
     *
     * @param protectedResourceUrl The URL of the protected resource
     */
    fun setProtectedResourceAccessAttempt(protectedResourceUrl: String) {
        // The getter has already passed assertValid before the URL is set, so the first call can
        // still quit Chrome and close the session. Any later call, including a second call to this
        // method, throws.
        this.session.apply {
            this@RenderSession.protectedResourceAccessAttemptUrl.set(protectedResourceUrl)
            navigate("chrome://quit/")
            close()
        }
    }

    /**
     * Each entry is cut to MAX_LOG_LINE_LENGTH. If the total would reach MAX_TOTAL_LOG_SIZE, the
     * oldest characters are dropped so the total equals that limit. For example, with a limit of
     * 100, a buffer of 90 and a new entry of 20, startIndex is 10, so 80 old characters plus 20
     * new ones remain.
     */
    fun addToLog(logEntry: String) {
        val valueToLog =
            if (logEntry.length < MAX_LOG_LINE_LENGTH) logEntry else logEntry.substring(
                0,
                MAX_LOG_LINE_LENGTH
            )
        if (logEntries.length + valueToLog.length < MAX_TOTAL_LOG_SIZE) {
            logEntries.append(valueToLog)
        } else {
            val startIndex: Int =
                logEntries.length + valueToLog.length - MAX_TOTAL_LOG_SIZE
            logEntries =
                StringBuffer(logEntries.toString().substring(startIndex)).apply { append(valueToLog) }
        }
    }

    fun getContentSize(): Rect = session.command.page.layoutMetrics.contentSize
    fun getLayoutViewport(): LayoutViewport = session.command.page.layoutMetrics.layoutViewport
    fun navigate(location: String): NavigateResult {
        return session.command.page.navigate(location)
    }

    fun waitDocumentReady(timeout: Int): Session {
        return session.waitDocumentReady(timeout)
    }

    fun addScriptToEvaluateOnNewDocument(source: String): String? =
        session.command.page.addScriptToEvaluateOnNewDocument(source)

    fun removeScriptToEvaluateOnNewDocument(identifier: String) =
        session.command.page.removeScriptToEvaluateOnNewDocument(identifier)

    /**
     * Only width and height are used, with a device scale factor fixed at 1.0 and mobile emulation
     * off, so ViewportDimensions.scale has no effect here.
     */
    fun setVisibleSize(viewportDimensions: ViewportDimensions) {
        session.command.emulation.setDeviceMetricsOverride(
            viewportDimensions.width,
            viewportDimensions.height,
            1.0,
            false
        )
    }

    fun printToPdf(
        width: Double,
        height: Double,
        limitToOnePage: Boolean,
        landscape: Boolean,
        scale: Double
    ): ByteArray {
        // The call prints backgrounds and clamps scale into CHROMIUM_VALID_SCALE_RANGE.
        // limitToOnePage sends the page range "1", otherwise the range is empty. A null reply
        // becomes a RenderException.
        return session.command.page
            .printToPDF(
                landscape, false, true,
                scale.coerceIn(CHROMIUM_VALID_SCALE_RANGE), width, height,
                0.0, 0.0, 0.0, 0.0,
                if (limitToOnePage) "1" else "", false, "", "", false
            ) ?: throw RenderException("Chromium was not able to render the page to PDF in 300000ms.")
    }

    /**
     * With constrainToViewport, the clip is the visible layout viewport at its page offset.
     * Otherwise it is the whole content rectangle, so a long page is captured in full.
     */
    fun captureScreenshot(constrainToViewport: Boolean, renderType: RenderType): ByteArray {
        if (constrainToViewport) {
            val viewport = getLayoutViewport()
            return captureScreenshot(
                viewport.pageX,
                viewport.pageY,
                viewport.clientWidth,
                viewport.clientHeight,
                renderType
            )
        }
        val contentSize = getContentSize()
        return captureScreenshot(contentSize.x, contentSize.y, contentSize.width, contentSize.height, renderType)
    }

    fun captureScreenshot(x: Number, y: Number, width: Number, height: Number, renderType: RenderType): ByteArray {
        val viewPort = Viewport().apply {
            scale = 1.0
            this.x = x.toDouble()
            this.y = y.toDouble()
            this.width = width.toDouble()
            this.height = height.toDouble()
        }

        // Only JPG gives JPEG; PNG and PDF both give PNG.
        val cdpType = when (renderType) {
            RenderType.JPG -> ImageFormat.Jpeg
            else -> ImageFormat.Png
        }
        return session.command.page
            .captureScreenshot(cdpType, pngQuality, viewPort, true)
    }

    fun evaluatePromise(script: String): AwaitPromiseResult? {
        val startTime: Long = System.nanoTime()
        val evaluatedPromiseReference = session.command.runtime
            .evaluate(script, null, true, false, null
                , false, false, false
                , false, false,
                300000.toDouble()
            )
        checkScriptResultForErrors(evaluatedPromiseReference.result, evaluatedPromiseReference.exceptionDetails)
        var elapsedTime: Long
        // Elapsed time counts from before evaluate, in milliseconds. Each pass awaits the promise
        // by object id and returns the first reply whose result is not null. The method throws
        // once 1500000 ms have passed.
        do {
            val promise: AwaitPromiseResult? =
                session.command.runtime.awaitPromise(evaluatedPromiseReference.result.objectId, true, true)
            if (promise != null && promise.result != null) return promise
            elapsedTime = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS)
        } while (elapsedTime < 1500000L)
        throw RenderException("Script has timed out without returning a value")
    }
}
