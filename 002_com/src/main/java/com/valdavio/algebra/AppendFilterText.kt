/*
 * Appends each text piece it receives to the shared builder, in call order.
 */
package com.valdavio.algebra

class AppendFilterText(
    private val substitutedRefSql: StringBuilder
) : (String) -> Unit {
    override fun invoke(text: String) {
        substitutedRefSql.append(text)
    }
}
