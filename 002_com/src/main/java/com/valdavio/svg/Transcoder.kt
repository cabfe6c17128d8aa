/*
 * Renders SVG markup to PNG bytes with Batik's PNG transcoder, reading the SVG from a string and
 * collecting the image in memory. Optional width and height strings become size hints, and a null
 * one adds no hint for that dimension.
 */
package com.valdavio.svg

import java.io.ByteArrayOutputStream
import java.io.StringReader
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder

object Transcoder {

    fun toPng(svgContent: String): ByteArray? {
        return toPng(svgContent, null, null)
    }

    fun toPng(
        svgContent: String,
        width: String?,
        height: String?
    ): ByteArray {
        return StringReader(svgContent).use { svgReader ->
            ByteArrayOutputStream().use { outputStream ->
                val transcoder = PNGTranscoder()
                val input = TranscoderInput(svgReader)
                val output = TranscoderOutput(outputStream)

                // Width and height are parsed with toFloat, so a non-numeric string throws
                // NumberFormatException before transcoding starts.
                width?.let {
                    transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, width.toFloat())
                }
                height?.let {
                    transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, height.toFloat())
                }
                transcoder.transcode(input, output)

                outputStream.toByteArray()
            }
        }
    }
}
