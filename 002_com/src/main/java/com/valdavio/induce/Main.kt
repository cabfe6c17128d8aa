package com.valdavio.induce

import java.io.PrintStream

/**
 * Command-line to induce Lookml model
 * */
fun main(args: Array<String>) {
  // A zero exit code skips System.exit so the JVM ends normally.
  val exitCode = Launcher(args, System.out).perform()
  if (exitCode != 0) {
    System.exit(exitCode)
  }
}
