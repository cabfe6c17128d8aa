package com.valdavio.svg

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TranscoderTest {
    private val svg = """<svg xmlns="http://www.w3.org/2000/svg" width="40" height="20"><rect width="40" height="20" fill="#c00"/></svg>"""

    private fun size(png: ByteArray?) = ImageIO.read(ByteArrayInputStream(png)).let { it.width to it.height }

    @Test
    fun rendersSvgToPngAtItsOwnOrAGivenSize() {
        assertEquals(40 to 20, size(Transcoder.toPng(svg)))
        assertEquals(200 to 100, size(Transcoder.toPng(svg, "200", "100")))
        val red = ImageIO.read(ByteArrayInputStream(Transcoder.toPng(svg))).getRGB(5, 5)
        assertEquals(0xffcc0000.toInt(), red)
    }
}
