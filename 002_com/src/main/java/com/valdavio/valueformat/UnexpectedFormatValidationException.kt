/*
 * The factory rethrows any building failure as this type, keeping the cause's message.
 */
package com.valdavio.valueformat

class UnexpectedFormatValidationException internal constructor(msg: String) :
    SpreadSheetFormatValidationException(msg)
