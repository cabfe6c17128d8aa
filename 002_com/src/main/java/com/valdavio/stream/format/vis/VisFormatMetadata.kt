/*
 * Holds display options for a visualization as an immutable data class; every property has a
 * default, so callers set only what differs.
 */
package com.valdavio.stream.format.vis

data class VisFormatMetadata(
    val showRowNumbers: Boolean = false,
    val showViewNames: Boolean = true,
    val seriesLabels: Map<String, String> = mapOf(),
    val hideTotals: Boolean = false,
    val limitDisplayedRows: LimitDisplayedRows? = null,
    val hiddenFields: List<String> = listOf(),
    val conditionalFormats: List<ConditionalFormat> = listOf(),
    val hiddenPointsIfNo: List<String> = listOf(),
)
