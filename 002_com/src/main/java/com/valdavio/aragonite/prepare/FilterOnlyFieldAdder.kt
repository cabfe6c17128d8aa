package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.model.LookmlField

/** Adds each visited field that is a filter or a parameter to [ret]. */
internal class FilterOnlyFieldAdder(
    private val supplier: ActiveFilterOnlyFieldsSupplier,
    private val ret: MutableSet<LookmlField>
) : ((String) -> Unit) {
    override fun invoke(fieldName: String) {
        // Unknown names and fields that are neither filters nor parameters are skipped. The set
        // ignores repeats.
        supplier.params.explore.fieldMap[fieldName]
            ?.takeIf { it.isFilter || it.isParameter }
            ?.let(ret::add)
    }
}
