/*
 * Checks a list-type measure's list_field and the dialect's list support, adding each problem to
 * the error collector instead of throwing.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.dialects.HTDialect

class ListValidationHelper(val errorCollector: LookmlErrorCollector, val htDialect: HTDialect) {
    fun validateListField(
        fieldName: String,
        listField: String?,
        viewName: String?,
        fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
    ) {
        if (listField == null) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.LIST_MEASURE_MUST_HAVE_LIST_FIELD,
                fileAndLineNumber
            )
        } else if (LookmlExplore.qualifiedName(listField, viewName) == fieldName) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.LIST_FIELD_CIRCULAR_REFERENCE,
                fileAndLineNumber,
                listOf(fieldName)
            )
        }
        // Runs even if a list_field check above failed, so one call can record two issues.
        if (!htDialect.supportsListType()) {
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.DIALECT_DOES_NOT_SUPPORT_LIST_TYPE,
                fileAndLineNumber,
                listOf(htDialect.label)
            )
        }
    }
}
