/*
 * Predicate object that reports whether a string is empty or whitespace only.
 */
package com.valdavio.aragonite.prepare

private object IsBlankString : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it.isBlank()
    }
}
