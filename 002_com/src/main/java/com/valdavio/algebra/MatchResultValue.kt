/*
 * Function object mapping a regex MatchResult to its matched text.
 */
package com.valdavio.algebra

import kotlin.text.MatchResult

internal object MatchResultValue : Function1<MatchResult, String> {
    override fun invoke(it: MatchResult): String = it.value
}
