/*
 * Base outcome of a render: a success flag, a message and the log text.
 */
package com.valdavio.render

abstract class RendererResult(val success: Boolean, val message: String?, val logs: StringBuffer)
