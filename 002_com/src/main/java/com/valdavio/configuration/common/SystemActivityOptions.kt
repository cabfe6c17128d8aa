/*
 * Derives the system activity command-line option map once, when the object initializes, from the
 * SystemActivity class and its prefix.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.annotation.CmdLineOptionConfigMapGenerator
import com.valdavio.configuration.contracts.SystemActivity

object SystemActivityOptions {
  val configurationMap: Map<String, String> =
      CmdLineOptionConfigMapGenerator.generateConfigMap(SystemActivity::class, "system_activity")
}
