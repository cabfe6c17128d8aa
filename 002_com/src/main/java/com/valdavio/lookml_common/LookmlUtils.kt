/*
 * Helpers for LookML SQL text: splitting out `${...}` references, wrapping in parentheses and
 * turning names into titles.
 */
package com.valdavio.lookml_common

import com.valdavio.lookml_common.LookmlObjectTypes.ReferenceType

object LookmlUtils {
    /**
     * The name is anything but '}', ':' and whitespace, and spaces may surround the name, the `::`
     * and the type.
     */
    private val LOOKER_REF_REGEX = "\\$\\{\\s*([^}:\\s]+)\\s*(?:::\\s*(\\w+)\\s*)?}".toRegex()

    /**
     * Splits sql into plain text and `${name}` or `${name::type}` references, in order. textFn gets
     * each run of text between references (it may be null when only references matter); refFn gets
     * each reference's name and its type, null when the reference has no `::type` suffix. A type
     * that names no ReferenceType gives UNKNOWN.
     */
    fun parseLookerRefs(
        sql: String,
        textFn: ((String) -> Unit)?,
        refFn: (String, ReferenceType?) -> Unit,
    ) {
        // last is the end of the previous match, and text before a match is passed on only when it
        // is not empty. Example: `${a} + ${b::number}` gives ref a with null, then text ` + `,
        // then ref b with NUMBER.
        var last = 0
        for (match in LOOKER_REF_REGEX.findAll(sql)) {
            if (match.range.first > last) textFn?.invoke(sql.substring(last, match.range.first))
            // Matched ignoring case, so `::Number` also gives NUMBER.
            val refType = match.groups[2]?.value?.let { type ->
                ReferenceType.values().firstOrNull { it.name == type.uppercase() } ?: ReferenceType.UNKNOWN
            }
            refFn(match.groupValues[1], refType)
            last = match.range.last + 1
        }
        if (last < sql.length) textFn?.invoke(sql.substring(last))
    }

    fun addParens(sql: String): String = "($sql)"

    /**
     * "created_date" gives "Created Date".
     */
    fun lookerTitleize(name: String): String =
        name.split('_', ' ').filter { it.isNotEmpty() }.joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase() }
        }
}
