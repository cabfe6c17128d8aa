/*
 * Derives the worker command-line option map once, when the object initializes, from the Worker
 * class and its prefix.
 */
package com.valdavio.configuration.common

import com.valdavio.configuration.annotation.CmdLineOptionConfigMapGenerator
import com.valdavio.configuration.contracts.Worker

object WorkerOptions {
  val configurationMap: Map<String, String> =
      CmdLineOptionConfigMapGenerator.generateConfigMap(Worker::class, "worker")
}
