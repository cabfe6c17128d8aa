/*
 * Liquid filter that HTML-escapes its input through LookmlLiquidRenderer.escapeHtml, ignoring any
 * filter parameters.
 */
package com.valdavio.aragonite.prepare

import liqp.TemplateContext
import liqp.filters.Filter

internal class EscapeHtmlValueFilter(name: String) : Filter(name) {
    override fun apply(value: Any?, context: TemplateContext?, vararg params: Any?): Any {
        // A null value is escaped as the text "null".
        return LookmlLiquidRenderer.escapeHtml(value.toString())
    }
}
