/*
 * Reports a field name that has no matching label, naming it in the message.
 */
package com.valdavio.stream.presentation

public class MissingLabelForFieldNameException(fieldName: String) : PresentationResultSetException(
    "FieldName $fieldName does not have a corresponding label"
)
