/*
 * Derives the system activity environment variable map once, when the object initializes, from the
 * SystemActivity class and its prefix.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.annotation.EnvVarConfigMapGenerator
import com.valdavio.configuration.contracts.SystemActivity

object SystemActivityEnvironmentVariables {
  val configurationMap: Map<String, String> =
      EnvVarConfigMapGenerator.generateConfigMap(SystemActivity::class, "system_activity")
}
