/*
 * Wraps duration parsing as a function from an error collector to an optional integer, so the
 * caller can run it against a collector scoped to one field.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlField
import kotlin.jvm.internal.Ref

internal class ModelFromYamlGetViewLambda2(
  private val value: Any?,
  private val builder: LookmlField.Builder,
  private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
  private val mapValue: Map<*, *>,
  private val yaml: ModelFromYaml,
  private val name: String,
  private val orderIdx: Ref.IntRef,
  private val viewDef: ModelFromYaml.ViewDef,
  private val viewErrorCollector: LookmlErrorCollectorImpl
) : (LookmlErrorCollector) -> Int? {
  /**
   * A value that is not a String reaches lookmlDuration as null through the safe cast, and the
   * collector passed in is handed over together with the location captured at construction.
   */
  override fun invoke(fieldErrorCollector: LookmlErrorCollector): Int? {
    return ModelFromYaml.lookmlDuration(
      value as? String,
      fieldErrorCollector,
      fileAndLineNumber
    )
  }
}
