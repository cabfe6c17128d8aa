/*
 * Describes a named, model-bound data group with a source location, an optional SQL trigger, a
 * cache age and labels.
 */
package com.valdavio.aragonite.interfaces

interface DataGroup {
  val name: String
  val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber
  val sqlTrigger: String?
  val maxCacheAge: Int?
  val modelName: String
  val label: LocalizableString?
  val description: LocalizableString?
}
