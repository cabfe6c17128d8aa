/*
 * Stands in for a view whose definition failed, reporting the view name as both its table name and
 * SQL table name and exposing the collected errors as its definition errors.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.interfaces.ReferencingObject
import com.valdavio.aragonite.interfaces.TableWithErrors
import com.valdavio.aragonite.model.LookmlErrorCollectorImpl

class BrokenTable(
  private val errorCollector: LookmlErrorCollectorImpl,
  private val viewName: String,
  override val fileAndLineNum: LookmlErrorCollector.FileAndLineNumber
): TableWithErrors {
  override val name
    get() = viewName


  override fun definitionErrors() = errorCollector.toUpstreamErrors()

  override fun sqlTableName() = viewName

  /**
   * Never reports an aggregate reference error.
   */
  override fun aggregateReferenceError(): ReferencingObject.AggregteReferenceErrorType? {
    return null
  }
}
