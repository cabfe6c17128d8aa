/*
 * A failed result that takes its message from the exception; building it prints the stack trace
 * and appends the message to logs.
 */
package com.valdavio.render

class RendererFail(failReason: Exception, logs: StringBuffer = StringBuffer()) :
    RendererResult(false, failReason.message ?: failReason.localizedMessage, logs) {
    init {
        failReason.printStackTrace()
        logs.append(failReason.message)
    }
}
