package com.valdavio.stream.resultset.pivot

/**
 * The information which we need to build the sort structure.
 */
data class PivotSortField(val field: String, val desc: Boolean)
