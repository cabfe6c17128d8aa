/*
 * Liquid filter that percent-encodes string values as UTF-8 and passes other values through
 * unchanged.
 */
package com.valdavio.aragonite.prepare

import java.net.URLEncoder
import liqp.TemplateContext
import liqp.filters.Filter

internal class UrlEncodeFilter(name: String) : Filter(name) {
    override fun apply(value: Any?, context: TemplateContext?, vararg params: Any?): Any? {
        val result =
            if (value is String) {
                // URLEncoder turns spaces into "+" and a literal plus into "%2B", so "a b+c"
                // becomes "a%20b%2Bc".
                URLEncoder.encode(value, "UTF-8")
                    .replace("+", "%20")
            } else {
                // Null and non-string values come back unchanged.
                value
            }
        return result
    }
}
