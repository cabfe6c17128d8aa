/*
 * Defines a presentation cell for an index column with fixed metadata: number type, index
 * category, right alignment, unpivoted and empty field names. Every text form, whether rendered,
 * formatted, unformatted or JSON, comes from value.toString().
 */
package com.valdavio.stream.format.vis

import com.valdavio.lookml_common.LookmlFieldType
import com.valdavio.stream.presentation.FieldAlignment
import com.valdavio.stream.presentation.FieldCategory
import com.valdavio.stream.presentation.PresentationCell
import com.valdavio.stream.presentation.PresentationPivotType

/**
 * Value is mutable and each text getter reads it on every access, so a new value shows at once.
 */
class RowNumberPresentationCell(var value: Any) : PresentationCell {
    override val fieldName: String = ""
    override val fieldLabel: String = ""
    override val formattedFieldName = ""
    override val lookmlFieldType = LookmlFieldType.NUMBER
    override val pivotType: PresentationPivotType = PresentationPivotType.Unpivoted
    override val fieldCategory = FieldCategory.INDEX
    override val fieldAlignment = FieldAlignment.RIGHT
    /**
     * The private setters keep these flags at their starting values for any code outside the
     * class.
     */
    override var isApproximate = false
        private set

    override val renderedValue: String
        get() = formattedValue

    override var valueFormat: String? = null
        private set
    override var usesLiquid: Boolean = false
        private set

    override val formattedValue: String
        get() = value.toString()

    override val unformattedValue: String
        get() = nullableFormattedValue

    override val nullableFormattedValue: String
        get() = value.toString()

    override val jsonFormattedValue: String
        get() = value.toString()

    override val visible: Boolean = true
}
