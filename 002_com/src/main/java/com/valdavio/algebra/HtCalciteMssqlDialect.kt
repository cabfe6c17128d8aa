/*
 * A Dialects.MssqlDialectLooker built from superHtDialect that only changes how string literals
 * are quoted, using the shared Unicode-preserving helper.
 */
package com.valdavio.algebra

import com.valdavio.dialects.HTDialect

class HtCalciteMssqlDialect(
    private val htDialect: HTDialect,
    superHtDialect: HTDialect,
) : Dialects.MssqlDialectLooker(superHtDialect) {
    override fun quoteStringLiteral(buf: StringBuilder, charsetName: String?, value: String) {
        Dialects.quoteStringLiteralPreservingUnicode(buf, value, literalQuoteString, literalEscapedQuote)
    }
}
