/*
 * Produces a new set holding the stack plus the field name, leaving the original set unchanged.
 */
package com.valdavio.aragonite.prepare

internal class NextFieldStack(
    private val stack: Set<String>,
    private val fieldName: String,
) : () -> Set<String> {

    override fun invoke() = stack + fieldName
}
