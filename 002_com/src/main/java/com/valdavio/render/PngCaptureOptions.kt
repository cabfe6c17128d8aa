/*
 * A mutable capture region and image context, passed as JSON to and from page scripts in x, y,
 * height, width order.
 */
package com.valdavio.render

data class PngCaptureOptions(
        var x: Double = 0.0,
        var y: Double = 0.0,
        var height: Double = 0.0,
        var width: Double = 0.0,
        var imageContext: String? = null,
        var overrideDefaults: Boolean = false
)
