/*
 * Maps each regex match to its entry in LIQUID_SUBSTITUTIONS, and unlisted matches to an empty
 * string.
 */
package com.valdavio.aragonite.prepare

import kotlin.text.MatchResult

private object EscapeOnceMatchReplacer : (MatchResult) -> CharSequence {
    override fun invoke(match: MatchResult): CharSequence {
        return LookmlLiquidRenderer.CustomHtmlEscapeVisitor.LIQUID_SUBSTITUTIONS.getOrDefault(match.value, "")
    }
}
