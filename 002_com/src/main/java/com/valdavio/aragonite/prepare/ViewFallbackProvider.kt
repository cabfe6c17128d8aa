/*
 * Calls the wrapped fallback if there is one, otherwise returns null.
 */
package com.valdavio.aragonite.prepare

private class ViewFallbackProvider(private val fallback: (() -> Map<String, Any?>?)?) : () -> Map<String, Any?>? {
    override fun invoke(): Map<String, Any?>? = fallback?.invoke()
}
