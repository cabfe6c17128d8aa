/*
 * Writes a generated name for each variable: the special prefix, '_' and the map size, so the
 * first is prefix_0. It maps that name back to the variable and its reference type.
 */
package com.valdavio.algebra

import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType
import java.util.TreeMap

class MaskVariable(
    private val maskedVars: TreeMap<String, Pair<String, ReferenceType?>>,
    private val sb: StringBuilder
) : (String, ReferenceType?) -> Unit {
    override fun invoke(variable: String, refType: ReferenceType?) {
        val maskWith = FieldMap.specialParsePrefix + '_' + maskedVars.size
        maskedVars[maskWith] = Pair(variable, refType)
        sb.append(maskWith)
    }
}
