/*
 * Produces a new set holding the stack plus the join name, leaving the original set unchanged.
 */
package com.valdavio.aragonite.prepare

internal class NextJoinStack(
    private val stack: Set<String>,
    private val joinName: String
) : () -> Set<String> {

    override fun invoke() = stack + joinName
}
