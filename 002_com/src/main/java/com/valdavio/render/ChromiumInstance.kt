/*
 * Bundles a Process with its port, pid and pid file as one value.
 */
package com.valdavio.render

import java.io.File

data class ChromiumInstance(
  val process: Process,
  val port: Int,
  val pid: Long,
  val pidFile: File,
)
