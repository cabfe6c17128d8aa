/*
 * Viewport width, height and scale; setVisibleSize reads only width and height.
 */
package com.valdavio.render

data class ViewportDimensions(val width: Int, val height: Int, val scale: Double)
