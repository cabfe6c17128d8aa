/*
 * Groups join names into two mutable lists, many and one, both starting empty.
 */
package com.valdavio.aragonite.model

data class JoinMapping (
    val many: MutableList<String> = mutableListOf(),
    val one: MutableList<String> = mutableListOf()
)
