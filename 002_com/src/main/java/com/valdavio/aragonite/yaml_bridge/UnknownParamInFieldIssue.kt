/*
 * Wraps an unknown-parameter issue as a function that, when applied to a collector, adds an
 * UNKNOWN_PARAMETER_IN issue at the stored location with the parameter and "field definition" as
 * arguments.
 */
package com.valdavio.aragonite.yaml_bridge

import com.valdavio.aragonite.interfaces.LookmlErrorCollector
import com.valdavio.aragonite.model.LookmlErrorTemplate

internal class UnknownParamInFieldIssue(
  private val fileAndLineNumber: LookmlErrorCollector.FileAndLineNumber,
  private val param: Any?
) : (LookmlErrorCollector) -> Unit {
  override fun invoke(it: LookmlErrorCollector) {
    it.addIssueFromTemplate(
      LookmlErrorTemplate.UNKNOWN_PARAMETER_IN,
      this.fileAndLineNumber,
      listOf("$param", "field definition"),
    )
  }
}
