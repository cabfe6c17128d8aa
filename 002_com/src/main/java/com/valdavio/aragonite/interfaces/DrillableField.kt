/*
 * Adds to Field a nullable string list of drill fields for a given explore.
 */
package com.valdavio.aragonite.interfaces

import com.valdavio.aragonite.model.LookmlExplore

interface DrillableField : Field {
  fun drillFields(explore: LookmlExplore): List<String>?
}
