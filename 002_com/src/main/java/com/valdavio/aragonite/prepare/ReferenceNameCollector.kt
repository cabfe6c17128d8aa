/*
 * Reference callback that records each referenced name into the shared refs set, ignoring the
 * reference type.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.lookml_common.LookmlObjectTypes

internal class ReferenceNameCollector(private val refs: MutableSet<String>): (String, LookmlObjectTypes.ReferenceType?) -> Unit {
    override fun invoke(fName: String, referenceType: LookmlObjectTypes.ReferenceType?) {
        refs.add(fName)
    }
}
