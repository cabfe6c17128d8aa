/*
 * Exposes a field's raw and rendered values, plus links built from an environment map.
 */
package com.valdavio.aragonite.interfaces

interface LiquidFieldInfo {
    fun getValue(): Any?
    fun getRenderedValue(): String?
    fun link(liquidEnv: Map<String, Any?>): String?
    fun linkedValue(liquidEnv: Map<String, Any?>): String?
}
