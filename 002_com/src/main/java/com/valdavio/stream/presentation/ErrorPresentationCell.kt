/*
 * Presents an error as a presentation cell by exposing one value through every value view, with
 * string-dimension metadata defaults.
 */
package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType

/**
 * Metadata defaults are the error marker or a left-aligned, unpivoted, visible, exact string
 * dimension; value is not stored, only read here.
 */
class ErrorPresentationCell(
    value: Any? = "looker_error",
    override val fieldName: String = "looker_error",
    override val fieldLabel: String = "looker_error",
    override val formattedFieldName: String = "looker_error",
    override val lookmlFieldType: LookmlFieldType = LookmlFieldType.STRING,
    override val pivotType: PresentationPivotType = PresentationPivotType.Unpivoted,
    override val fieldCategory: FieldCategory = FieldCategory.DIMENSION,
    override val fieldAlignment: FieldAlignment = FieldAlignment.LEFT,
    override val isApproximate: Boolean = false,
    override val valueFormat: String? = null,
    override val usesLiquid: Boolean = false,
    override val visible: Boolean = true
) : PresentationCell {

    /**
     * A null value becomes "" here and in renderedValue, while the next three views keep null.
     */
    override val formattedValue: String = value?.toString() ?: ""
    override val nullableFormattedValue: String? = value?.toString()
    override val jsonFormattedValue: String? = value?.toString()
    override val unformattedValue: String? = value?.toString()
    override val renderedValue: String = value?.toString() ?: ""
}
