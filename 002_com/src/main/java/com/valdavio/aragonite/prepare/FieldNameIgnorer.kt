/*
 * Field-name callback that discards every name it receives and does nothing.
 */
package com.valdavio.aragonite.prepare

internal object FieldNameIgnorer : (String) -> Unit {

    override fun invoke(fieldName: String) {
        // ignore
    }
}
