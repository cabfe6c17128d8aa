package com.valdavio.aragonite.interfaces

import com.valdavio.algebra.Request
import com.valdavio.lookml_common.LookmlObjectTypes

interface DistilledForAlgebra {
  val request: Request

  /**
   * Typed from lookml_common, not this package's Explore interface.
   */
  val distilledExplore: LookmlObjectTypes.Explore

  /** SQL for each field that was too big, keyed by field name. */
  val tooBigFieldSqls: Map<String, String>

}
