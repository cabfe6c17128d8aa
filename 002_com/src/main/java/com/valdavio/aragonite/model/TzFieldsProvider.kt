/*
 * Deferred supplier that, when invoked, asks the main query params which fields in the active
 * field map need time zone conversion.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.prepare.ActiveField
import com.valdavio.aragonite.prepare.SmartQueryParams

class TzFieldsProvider(
    private val mainQueryParams: SmartQueryParams,
    private val activeFieldMap: Map<String, ActiveField>
): () -> List<String> {
    override fun invoke(): List<String> {
        return mainQueryParams.timeZoneConvertingFields(activeFieldMap)
    }
}
