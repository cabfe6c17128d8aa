/*
 * Validation error listing all sections pipe-delimited, so [0, #] reads |0|#|.
 */
package com.valdavio.valueformat

class ExcessFormatSectionsValidationException(formats: List<String>) :
    SpreadSheetFormatValidationException(
        "cannot find right format for |${
            formats.joinToString(
                "|",
            )
        }|",
    )
