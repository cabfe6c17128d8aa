/*
 * Function object that passes each field name it receives to preprocessor.partiallyActivateField.
 */
package com.valdavio.aragonite.model

import com.valdavio.aragonite.prepare.Preprocessor

class PreprocessorActivator(private val preprocessor: Preprocessor): (String) -> Unit {
    override fun invoke(fieldName: String) {
        preprocessor.partiallyActivateField(fieldName)
    }
}
