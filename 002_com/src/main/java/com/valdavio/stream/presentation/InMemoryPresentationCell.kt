/*
 * Holds one presentation cell in memory: the field metadata is stored as given, and every value
 * form is derived once at construction from the raw value's toString.
 */
package com.valdavio.stream.presentation

import com.valdavio.lookml_common.LookmlFieldType

public class InMemoryPresentationCell(
  value: Any?,
  override val fieldName: String,
  override val fieldLabel: String,
  override val formattedFieldName: String,
  override val lookmlFieldType: LookmlFieldType,
  override val pivotType: PresentationPivotType,
  override val fieldCategory: FieldCategory,
  override val fieldAlignment: FieldAlignment,
  override val isApproximate: Boolean,
  override val valueFormat: String?,
  override val usesLiquid: Boolean,
  override val visible: Boolean = true,
): PresentationCell {

  /**
   * A null value yields an empty string here, whereas the nullable, JSON and unformatted forms
   * below stay null.
   */
  override val formattedValue: String = value?.toString() ?: ""
  override val nullableFormattedValue: String? = value?.toString()
  override val jsonFormattedValue: String? = nullableFormattedValue
  override val unformattedValue: String? = nullableFormattedValue
  override val renderedValue: String = formattedValue
}
