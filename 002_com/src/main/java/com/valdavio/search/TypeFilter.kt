/*
 * Maps a type name to a TypeFilter regardless of case, so "dashboard" gives DASHBOARD, and unknown
 * names give null.
 */
package com.valdavio.search

enum class TypeFilter {
        LOOK,
        DASHBOARD,
        LOOKML_DASHBOARD;

        companion object {
            @JvmStatic
            fun fromString(type: String): TypeFilter? {
                return try {
                    valueOf(type.uppercase())
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        }
}
