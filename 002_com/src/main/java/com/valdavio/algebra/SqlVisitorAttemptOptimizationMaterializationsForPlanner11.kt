package com.valdavio.algebra

import kotlin.text.MatchResult

internal object SqlVisitorAttemptOptimizationMaterializationsForPlanner11 : (MatchResult) -> String {
    override fun invoke(it: MatchResult): String {
        // Group 0 is the whole match, so first() never yields null.
        return it.groups.first().toString()
    }
}
