/*
 * Turns a raw YAML list of allowed-value entries into Field.AllowedValue objects, as a function
 * the caller runs with a field-level error collector. Each entry is read as a map; an entry with
 * no string value is reported and dropped, and each remaining entry pairs its value with a
 * localized label.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.Field
import com.valdavio.aragonite.interfaces.LocalizableString
import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlErrorTemplate
import com.valdavio.aragonite.model.LookmlField
import kotlin.jvm.internal.Ref

internal class ModelFromYamlGetViewLambda3(
  private val value: Any?,
  private val builder: LookmlField.Builder,
  private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
  private val mapValue: Map<*, *>,
  private val yaml: ModelFromYaml,
  private val name: String,
  private val orderIdx: Ref.IntRef,
  private val viewDef: ModelFromYaml.ViewDef,
  private val viewErrorCollector: LookmlErrorCollectorImpl
) : (LookmlErrorCollector) -> List<Field.AllowedValue>? {
  override fun invoke(fieldErrorCollector: LookmlErrorCollector): List<Field.AllowedValue>? {
    // A value that is not a list yields null rather than an empty list, and mapNotNull drops every
    // entry for which the block below returns null.
    return (value as? List<*>)?.mapNotNull {
      // This cast throws if an entry is null or not a map, and the String? casts below throw if
      // the key holds a non-string.
      val avEntry = it as Map<*, *>
      // "value" is preferred, "filter" is accepted in its place
      val filterValue = avEntry["value"] as String? ?: avEntry["filter"] as String?
      if (filterValue == null) {
        // Reached when neither key holds a string; for example, an entry with only a label adds
        // one issue and produces no AllowedValue.
        fieldErrorCollector.addIssueFromTemplate(
          LookmlErrorTemplate.ALLOWED_VALUES_REQUIRES_VALUE
        )
        null
      } else {
        // Without a label, the filter value doubles as the display text, so an entry with value
        // yes becomes AllowedValue("yes", localized "yes").
        val label = avEntry["label"]
        Field.AllowedValue(
          filterValue,

          yaml.localizedStringParam(label ?: filterValue) as LocalizableString
        )
      }
    }
  }
}
