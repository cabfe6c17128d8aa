/*
 * Derives the worker environment variable map once, when the object initializes, from the Worker
 * class and its prefix.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.annotation.EnvVarConfigMapGenerator
import com.valdavio.configuration.contracts.Worker

object WorkerEnvironmentVariables {
  val configurationMap: Map<String, String> =
      EnvVarConfigMapGenerator.generateConfigMap(Worker::class, "worker")
}
