/*
 * A failed health-check result that prints the given exception's stack trace when it is built; its
 * logs default to empty.
 */
package com.valdavio.render

class HealthCheckFailure(
        message: String,
        failReason: Exception? = null,
        logs: StringBuffer = StringBuffer()
) : RendererResult(false, message, logs) {
    init {
        failReason?.printStackTrace()
    }
}
