/*
 * A row of cells that also reports emptiness and key membership (usable as `key in row`);
 * instances come from LiquidRowBuilder.
 */
package com.valdavio.stream.format.liquid

import com.valdavio.aragonite.interfaces.LiquidRowCellGetter

interface LiquidRow : LiquidRowCellGetter {
    fun isEmpty(): Boolean
    operator fun contains(key: String): Boolean

    companion object {
        fun builder() = LiquidRowBuilder()
    }
}
