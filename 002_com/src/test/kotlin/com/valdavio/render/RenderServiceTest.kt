/*
 * Renders pages from a small HTTP server on loopback through RenderService and checks the output.
 * For a PDF it checks the header and page box; images are decoded with ImageIO and measured. It
 * also checks the per-visit scripts and assets, and the failures for a page that cannot load or
 * one that reaches another local port. The server starts once for the class, and the PER_CLASS
 * lifecycle lets @BeforeAll and @AfterAll be plain member functions. Every render goes to the
 * server's port unless a test passes another.
 */
package com.valdavio.render

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

// Drives the machine's Chromium (the chromium package) against a page served on loopback.
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RenderServiceTest {
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    /**
     * The port is read on each use, from the bound address.
     */
    private val port get() = server.address.port
    private val page get() = "http://localhost:$port/"

    @BeforeAll
    fun start() {
        // A single handler answers every path with a fixed body, sending its length before writing
        // it.
        server.createContext("/") { exchange ->
            // /leak reaches for another port on this machine, which renders may not do.
            val img = if (exchange.requestURI.path == "/leak") "<img src='http://127.0.0.1:1/x.png'>" else ""
            val body = "<html><body><h1>Report</h1><p>Rendered by Chromium.</p>$img</body></html>".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @AfterAll
    fun stop() = server.stop(0)

    /**
     * Every render uses letter paper and an 800 by 600 viewport; only the type, orientation,
     * visits and port vary.
     */
    private fun render(type: RenderType, landscape: Boolean, visits: List<PageVisit>, renderPort: Int = port) =
        RenderService.render(type, PageSize.LETTER, landscape, 800, 600, visits, localRenderPort = renderPort)

    /**
     * The cast fails the test unless the render succeeded. The single render is decoded and
     * returned together with its record.
     */
    private fun image(result: RendererResult) = (result as RendererSuccess).renders.single().let {
        ImageIO.read(ByteArrayInputStream(it.bytes)) to it
    }

    @Test
    fun rendersPagesToPdfPngAndJpg() {
        // ISO-8859-1 maps every byte to one character, so the binary PDF can be searched as text.
        val pdf = String((render(RenderType.PDF, true, listOf(PageVisit(page))) as RendererSuccess).renders.single().bytes, Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF"))
        // Letter in landscape: 11 by 8.5 inches at 72 points an inch.
        assertTrue(Regex("/MediaBox \\[0 0 792 612]").containsMatchIn(pdf), "landscape letter page")

        val (png, _) = image(render(RenderType.PNG, false, listOf(PageVisit(page))))
        // Without a script, the PNG has the viewport's size.
        assertEquals(800 to 600, png.width to png.height)

        // The first visit's script asks for a 200x100 capture; the second visit keeps it.
        val script = "({capturePartialPng}) => capturePartialPng(0, 0, 100, 200, 'header')"
        val (jpg, result) = image(render(RenderType.JPG, false, listOf(PageVisit(page, script), PageVisit(page + "second"))))
        assertEquals(200 to 100, jpg.width to jpg.height)
        // The capture's last argument comes back as imageContext.
        assertEquals(RenderType.JPG to "header", result.renderType to result.imageContext)
    }

    @Test
    fun aVisitGetsOnlyItsOwnScriptAndItsOwnAssetsAsText() {
        // Wraps the text's bytes as a single ALERT_PREASSEMBLED_RENDER_DATA asset.
        fun asset(text: String) = listOf(PageVisitAsset(RenderAssetType.ALERT_PREASSEMBLED_RENDER_DATA, text.toByteArray()))
        // The second script reports its asset, as handed in and as the page sees it, and whether the first script ran again.
        val second = "({capturePartialPng, renderAssets}) => new Promise(r => setTimeout(r, 0)).then(() => capturePartialPng(0, 0, 100, 200, " +
            "[renderAssets[0].dataKey, window.renderAssets.ALERT_PREASSEMBLED_RENDER_DATA, window.firstRan].join('|')))"
        // The first visit sets window.firstRan; the second visit's asset uses non-ASCII letters,
        // to check that the text survives intact.
        val visits = listOf(PageVisit(page, "() => { window.firstRan = true }", asset("first")), PageVisit(page + "second", second, asset("Größe")))
        // Both reads of the asset must give Größe. firstRan joins as an empty string because it is
        // undefined, so the first script did not run on the second page.
        assertEquals("Größe|Größe|", image(render(RenderType.PNG, false, visits)).second.imageContext)
    }

    @Test
    fun pagesThatCannotLoadOrReachLocalResourcesFail() {
        // The socket is closed as soon as its port is read, so nothing listens there.
        val closedPort = ServerSocket(0).use { it.localPort }
        val result = render(RenderType.PDF, false, listOf(PageVisit("http://localhost:$closedPort/")), closedPort)
        assertFalse(result.success)
        assertTrue(result.message!!.startsWith("Failed to navigate"), result.message)

        val leak = render(RenderType.PNG, false, listOf(PageVisit(page + "leak")))
        assertFalse(leak.success)
        // The message must name the blocked URL from the /leak page's image.
        assertTrue(leak.message!!.contains("protected resource: [http://127.0.0.1:1/x.png]"), leak.message)
    }
}
