package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType

/**
 * formattedValue is never null, while nullableFormattedValue keeps null distinct. unformattedValue
 * is Any?, so an implementation may keep a typed value there.
 */
public interface PresentationCell {
  public val fieldName: String
  public val fieldLabel: String
  public val formattedFieldName: String
  public val lookmlFieldType: LookmlFieldType
  public val pivotType: PresentationPivotType
  public val fieldCategory: FieldCategory
  public val fieldAlignment: FieldAlignment
  public val isApproximate: Boolean
  public val formattedValue: String
  public val nullableFormattedValue: String? //the formatted value, or null
  public val jsonFormattedValue: String?  //a formatted value where the Type should still be preserved for display, a string, an integer, etc
  public val unformattedValue: Any?

  public val valueFormat: String?
  public val usesLiquid: Boolean

  public val visible: Boolean

  public val renderedValue: String
}
