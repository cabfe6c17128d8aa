/*
 * Builds one HTML policy per instance, from a custom link-and-image part joined with library
 * policies, and runs every input through it.
 */
package com.valdavio.sanitizer

import org.owasp.html.HtmlPolicyBuilder
import org.owasp.html.PolicyFactory
import org.owasp.html.Sanitizers

/**
 * Cleans HTML rendered from Liquid: formatting, blocks, styles, tables, links and images stay;
 * scripts, event handlers and other protocols go. Link and image URLs pass UrlAttributePolicy, and
 * data: images are allowed only when noBase64Imgs is false.
 */
class HTMLSanitizer(noBase64Imgs: Boolean) {
    /**
     * The custom part allows only a and img. and() unions it with the formatting, block, style and
     * table policies, so tags allowed by any of them survive.
     */
    private val policy: PolicyFactory = HtmlPolicyBuilder()
        .allowElements("a", "img")
        .allowAttributes("href").matching(UrlAttributePolicy).onElements("a")
        .allowAttributes("src").matching(UrlAttributePolicy).onElements("img")
        .allowAttributes("alt", "width", "height").onElements("img")
        .allowStandardUrlProtocols()
        .apply { if (!noBase64Imgs) allowUrlProtocols("data") }
        .toFactory()
        .and(Sanitizers.FORMATTING).and(Sanitizers.BLOCKS).and(Sanitizers.STYLES).and(Sanitizers.TABLES)

    fun sanitize(html: String): String = policy.sanitize(html)
}
