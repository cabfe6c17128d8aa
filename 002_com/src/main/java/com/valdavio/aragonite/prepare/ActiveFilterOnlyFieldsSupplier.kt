/*
 * Builds a fresh set per call holding the explore fields, named during params.forEachField, that
 * are filters or parameters.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.model.LookmlField

internal class ActiveFilterOnlyFieldsSupplier(val params: SmartQueryParams) : (() -> MutableSet<LookmlField>) {
    override fun invoke(): MutableSet<LookmlField> {
        val ret = mutableSetOf<LookmlField>()
        params.forEachField(FilterOnlyFieldAdder(this, ret))
        return ret
    }
}
