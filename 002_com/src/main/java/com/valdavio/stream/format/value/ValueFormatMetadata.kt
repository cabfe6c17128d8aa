/*
 * Bundles a format pattern, user format, comma flag and optional precomputed tier texts for
 * formatters.
 */
package com.valdavio.stream.format.value

import com.valdavio.valueformat.localization.UserFormat

data class ValueFormatMetadata(
    val format: String,
    val userFormat: UserFormat,
    val useCommas: Boolean,
    val tierPrecomputedFormats: Map<String, String>? = null
)
