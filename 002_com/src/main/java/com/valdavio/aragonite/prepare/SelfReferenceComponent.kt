/*
 * Empty-string component used where a view references its own SQL_TABLE_NAME.
 */
package com.valdavio.aragonite.prepare

internal object SelfReferenceComponent : () -> String {

    override fun invoke() = ""
}
