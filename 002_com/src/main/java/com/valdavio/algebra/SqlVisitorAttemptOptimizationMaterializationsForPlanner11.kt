package com.valdavio.algebra

import kotlin.text.MatchResult

internal object SqlVisitorAttemptOptimizationMaterializationsForPlanner11 : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        // The text of the whole match.
        return it.value
    }
}
