package com.valdavio.aragonite.model

import kotlin.jvm.internal.Ref

/**
 * Follows "many" links to find the single top join; the two Ref cells are results shared across
 * all recursive calls.
 */
internal class JoinFanoutVisitor(
    private val everythingFannedOut: Ref.BooleanRef,
    private val joinDirectionMapping: Map<String, JoinMapping>,
    private val foundRoot: Ref.ObjectRef<String?>,
) {
    /**
     * alreadySeen is the current path, and the starting join is not in it. Revisiting a name on
     * the path counts as fanning out everything.
     */
    fun invoke(joinName: String, alreadySeen: Set<String> = emptySet()) {
        if (everythingFannedOut.element) {
            return
        }
        var visitedAny: Boolean = false
        // getValue throws if any reachable join name has no mapping entry.
        for (nextJName in joinDirectionMapping.getValue(joinName).many) {
            if (alreadySeen.contains(nextJName)) {
                everythingFannedOut.element = true
                break
            } else {
                visitedAny = true
                invoke(nextJName, alreadySeen + nextJName)
            }
        }
        // No outgoing "many" links here, so this join is a candidate top.
        if (!visitedAny && !everythingFannedOut.element) {
            // we think that we found a top, but if there is another disconnected top,
            // we need to null it out
            // | old foundRoot | new joinName | fan out anyway? | updated foundRoot |
            // |------------------------------------------------------------------|
            // | null          | anything     | false           | joinName          |
            // | "A"           | "B"          | true            | null              |
            // | "A"           | "A"          | false           | "A"               |

            if (foundRoot.element == null) {
                foundRoot.element = joinName
            } else if (foundRoot.element != joinName) {
                foundRoot.element = null
                everythingFannedOut.element = true
                return
            } else {
                // already set to joinName
            }
        }
    }
}
