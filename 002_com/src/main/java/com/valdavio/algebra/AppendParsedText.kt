/*
 * Appends each parsed text piece to the given builder, in call order.
 */
package com.valdavio.algebra

class AppendParsedText(
    private val sb: StringBuilder
) : (String) -> Unit {
    override fun invoke(t: String) {
        sb.append(t)
    }
}
