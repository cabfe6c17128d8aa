package com.valdavio.sanitizer

import eu.maxschuster.dataurl.DataUrlSerializer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.owasp.html.AttributePolicy

object UrlAttributePolicy : AttributePolicy {
    private val allowedImgContentTypes = arrayOf("image/png", "image/jpg", "image/jpeg")

    // Non-data URLs pass through unchanged. Data URLs are rejected (null) except on the "src" attribute of "img",
    // where the type must be in the allowed list and the image is decoded and re-encoded
    override fun apply(elementName: String, attributeName: String, value: String): String? {
        // The prefix check ignores case and leading whitespace, so "DATA:..." also matches.
        if (!value.trimStart().startsWith("data:", ignoreCase = true)) {
            return value
        }

        if (attributeName != "src" || elementName != "img") {
            return null
        }

        val dataUri = try {
            DataUrlSerializer().unserialize("data:" + value.trimStart().drop("data:".length))
        } catch (e: Exception) {
            return null // Data URLs that cannot be parsed are dropped
        }

        // The match is exact and case-sensitive, so "IMAGE/PNG" is rejected.
        if (!allowedImgContentTypes.contains(dataUri.mimeType))
        {
            return null
        }
        val outputStream = ByteArrayOutputStream()
        return try {
            // The format name comes from the MIME subtype, e.g. "image/jpeg" -> "jpeg".
            // ImageIO.read returns null for unrecognised bytes, which makes write throw.
            ImageIO.write(ImageIO.read(ByteArrayInputStream(dataUri.data)), dataUri.mimeType.replace("image/", ""), outputStream)
            val encodedImageStream = Base64.getEncoder().encodeToString(outputStream.toByteArray())
            "data:${dataUri.mimeType};base64,$encodedImageStream"
        } catch (e: Exception) {
            null // Images that cannot be decoded or re-encoded are dropped
        } finally {
            outputStream.close()
        }
    }
}
