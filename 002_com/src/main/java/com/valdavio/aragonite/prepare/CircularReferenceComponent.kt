/*
 * Empty-string component that stands in for a reported circular SQL_TABLE_NAME reference.
 */
package com.valdavio.aragonite.prepare

internal object CircularReferenceComponent : () -> String {

    override fun invoke() = ""
}
