/*
 * An open unchecked exception for render failures, with an optional cause; render() returns it as
 * a RendererFail.
 */
package com.valdavio.render

open class RenderException(message: String, cause: Exception? = null) : RuntimeException(message, cause)
