/*
 * Wraps rendered text in a same-frame link when one is given.
 */
package com.valdavio.stream.format.liquid

object LiquidUtils {
    fun getLinkedValue(link: String?, renderedValue: String) =
        if (link != null) "<a href='$link' target='_self'>$renderedValue</a>"
        else renderedValue
}
