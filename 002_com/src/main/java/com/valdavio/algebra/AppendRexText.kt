/*
 * Appends each parsed text piece to the given builder, in call order.
 */
package com.valdavio.algebra

class AppendRexText(private val sb: StringBuilder) : (String) -> Unit {
    override fun invoke(parsedText: String) {
        sb.append(parsedText)
    }
}
