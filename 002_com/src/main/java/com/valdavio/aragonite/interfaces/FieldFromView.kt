/*
 * Narrows Field for fields from a view: a non-null viewName, a liquid-renderable label, definition
 * errors and a location.
 */
package com.valdavio.aragonite.interfaces

interface FieldFromView : Field, ReferencingObject {
  override val viewName: String
  override val label: LiquidRenderableString

  val definitionErrors: LookmlErrorCollector.UpstreamLookmlErrors

  override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber
}
