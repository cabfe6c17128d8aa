/*
 * Yields the literal ${SQL_TABLE_NAME} text, escaped so Kotlin does not interpolate it.
 */
package com.valdavio.aragonite.prepare

internal object SqlTableNamePlaceholder : () -> String {

    override fun invoke() = "\${SQL_TABLE_NAME}"
}
