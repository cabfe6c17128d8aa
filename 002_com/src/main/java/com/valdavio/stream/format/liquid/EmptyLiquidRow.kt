/*
 * Stands for a row with no fields, so every key lookup misses and the row prints as empty braces.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidFieldInfo

class EmptyLiquidRow : LiquidRow {
    override fun isEmpty(): Boolean = true

    override fun contains(key: String): Boolean = false

    override fun get(key: String, pivotKey: String?): LiquidFieldInfo? = null

    override fun toString(): String = "{}"
}
