/*
 * A successful health-check result that carries a message and the collected log buffer.
 */
package com.valdavio.render

class HealthCheckSuccess(message: String, logs: StringBuffer) : RendererResult(true, message, logs)
