/*
 * Checks a field's value format string in two stages and reports failures as INVALID_VALUE_FORMAT
 * issues. The format is parsed first, and a formatter that parses is then tried on a sample value
 * for string and number fields.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.lookml_common.LookmlFieldBaseType
import com.valdavio.valueformat.SpreadSheetFormatValidationException
import com.valdavio.valueformat.SpreadSheetFormatter

class ValidateValueFormat(val errorCollector: LookmlErrorCollector) {
    fun validate(format: String?, fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber, type: LookmlFieldBaseType?) {
        if (format == null) {
            return
        }

        // The lambda falls back to a generic message when given null; when no formatter comes
        // back, validation stops, so the sample check is skipped.
        val formatter = NamedValueFormat.getFormatterOrError(format) { err ->
            val theError = err ?: "Could not parse format \"$format\"."
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.INVALID_VALUE_FORMAT,
                fileAndLineNumber,
                listOf(theError)
            )
        } ?: return

        // Only STRING and NUMBER get a sample ("123" or 123); a null or other type returns after
        // parsing alone.
        val exampleFormatData: Any = when (type) {
            LookmlFieldBaseType.STRING -> "123"
            LookmlFieldBaseType.NUMBER -> 123
            else -> return
        }

        try {
            formatter.format(exampleFormatData)
        } catch (e: SpreadSheetFormatValidationException) {
            // A validation exception without a message gets one naming the sample and the format.
            val message = e.message ?: "Could not format $exampleFormatData with \"$format\"."
            errorCollector.addIssueFromTemplate(
                LookmlErrorTemplate.INVALID_VALUE_FORMAT,
                fileAndLineNumber,
                listOf(message)
            )
        }
    }
}
