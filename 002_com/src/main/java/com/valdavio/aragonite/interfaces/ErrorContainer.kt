/*
 * Exposes collected Lookml errors, split into errors, warnings and issues, plus a fatal-error
 * check.
 */
package com.valdavio.aragonite.interfaces

interface ErrorContainer {
  fun errors(): List<LookmlErrorCollector.LookmlError>

  fun warnings(): List<LookmlErrorCollector.LookmlError>

  fun issues(): List<LookmlErrorCollector.LookmlError>

  fun hasFatalErrors(): Boolean
}
