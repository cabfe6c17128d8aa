/*
 * Checks a field name against one of two patterns, chosen by whether the dialect wants
 * variable-like names. A failing name is reported with the name and the dialect label, under a
 * template that matches the pattern used.
 */
package com.valdavio.aragonite.prepare

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.dialects.HTDialect

class FieldNameValidator(val dialect: HTDialect, val errorCollector: LookmlErrorCollector) {

    fun fieldNameError(fieldName: String, fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber) {
        if (dialect.variableLikeFieldNames()) {
            if (!variableLikeFieldNameRegex.matches(fieldName)) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.VARIABLE_LIKE_FIELD_NAME_ERROR,
                    fileAndLineNumber,
                    listOf(fieldName, dialect.label)
                )
            }
        } else {
            if (!fieldNameRegex.matches(fieldName)) {
                errorCollector.addIssueFromTemplate(
                    LookmlErrorTemplate.FIELD_NAME_ERROR,
                    fileAndLineNumber,
                    listOf(fieldName, dialect.label)
                )
            }
        }
    }

    companion object {
        /**
         * Letters, digits, underscores and dots, at least one character; "1a" passes here.
         */
        private val fieldNameRegex = Regex("""^[a-zA-Z0-9_\.]+$""")
        /**
         * Needs a letter or underscore first and two characters or more, so "a" and "1a" fail
         * while "a1" passes.
         */
        private val variableLikeFieldNameRegex = Regex("""^[a-zA-Z_][\w\.]+$""")

        /**
         * Always uses the general pattern, whatever the dialect.
         */
        fun isValidLookerFieldLikeName(fName: String): Boolean {
            return fieldNameRegex.matches(fName)
        }
    }
}
