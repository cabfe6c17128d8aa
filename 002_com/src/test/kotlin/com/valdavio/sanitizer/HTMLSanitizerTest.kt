/*
 * Checks HTMLSanitizer, whose sanitize returns filtered HTML and whose boolean constructor flag
 * decides whether data: image URLs survive. The tests build real PNG, GIF and JPEG data URLs with
 * ImageIO, so the sanitizer sees images that can be decoded.
 */
package com.valdavio.sanitizer

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HTMLSanitizerTest {
    /**
     * Encodes a 2x2 RGB image in the given ImageIO format and wraps it as a Base64 data URL. The
     * format name also becomes the MIME subtype, so it must be a format ImageIO can write.
     */
    private fun dataUrl(format: String) = ByteArrayOutputStream().use {
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), format, it)
        "data:image/$format;base64," + Base64.getEncoder().encodeToString(it.toByteArray())
    }

    @Test
    fun removesScriptsAndKeepsLinks() {
        val html = """<p onclick="steal()">Total <b>12</b><script>steal()</script></p>""" +
            """<a href="https://example.com/drill?x=1">drill</a><a href="javascript:steal()">bad</a>"""
        // The event handler attribute and the script element are removed. The "=" in the kept href
        // becomes an entity, and the javascript: link loses its tag but keeps its text.
        assertEquals(
            """<p>Total <b>12</b></p><a href="https://example.com/drill?x&#61;1">drill</a>bad""",
            HTMLSanitizer(true).sanitize(html)
        )
    }

    @Test
    fun keepsDataImagesOnlyOnImgSrcAsPngOrJpegWhenAllowed() {
        val png = dataUrl("png")
        val html = """<img src="$png"><img src="${dataUrl("gif")}"><a href="$png">x</a>"""
        val allowed = HTMLSanitizer(false).sanitize(html)
        assertTrue(allowed.startsWith("""<img src="data:image/png;base64,"""), allowed)
        // Exactly one data: URL remains, the PNG on img. The GIF img and the PNG used as an anchor
        // href are both dropped.
        assertEquals(1, Regex("data:").findAll(allowed).count(), allowed)
        assertTrue(HTMLSanitizer(false).sanitize("""<img src="${dataUrl("jpeg")}">""").contains("data:image/jpeg;base64,"))
        // With the flag set to true, no data image survives at all.
        assertFalse(HTMLSanitizer(true).sanitize(html).contains("data:"))
    }

    @Test
    fun dropsUnreadableAndUpperCaseDataUrlsInsteadOfFailing() {
        // An unreadable data URL is dropped without an exception, and the content around it is
        // kept.
        assertEquals("<p>x</p>", HTMLSanitizer(false).sanitize("""<p>x</p><img src="data:nonsense">"""))
        // The uppercase scheme is not accepted, so the anchor is dropped and only its text
        // remains.
        assertEquals("l", HTMLSanitizer(false).sanitize("""<a href="DATA:text/html,hi">l</a>"""))
    }
}
