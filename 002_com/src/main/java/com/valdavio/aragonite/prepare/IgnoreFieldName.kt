/*
 * Field-name callback that ignores each name it is given.
 */
package com.valdavio.aragonite.prepare

internal object IgnoreFieldName : ((String) -> Unit) {
    override fun invoke(fieldName: String) {
        // no-op
    }
}
