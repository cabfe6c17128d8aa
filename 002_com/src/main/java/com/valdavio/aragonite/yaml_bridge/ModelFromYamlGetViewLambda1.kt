/*
 * Supplies a map layer for a field as a function object that takes an error collector and returns
 * the layer stored under one fixed key in the model's object map.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.MapLayer
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl
import com.valdavio.aragonite.model.LookmlField
import kotlin.jvm.internal.Ref

internal class ModelFromYamlGetViewLambda1(
  private val builder: LookmlField.Builder,
  private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
  private val mapValue: Map<*, *>,
  private val yaml: ModelFromYaml,
  private val name: String,
  private val orderIdx: Ref.IntRef,
  private val viewDef: ModelFromYaml.ViewDef,
  private val viewErrorCollector: LookmlErrorCollectorImpl
) : (LookmlErrorCollector) -> MapLayer? {
  /**
   * The collector argument is not read; getValue throws NoSuchElementException rather than
   * returning null when that key has no entry.
   */
  override fun invoke(it: LookmlErrorCollector): MapLayer? {
    return yaml.objectMap.mapLayers.getValue("us_zipcode_tabulation_areas")
  }
}
