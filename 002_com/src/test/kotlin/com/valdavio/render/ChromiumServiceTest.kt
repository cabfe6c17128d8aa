/*
 * Checks ChromiumService.healthCheck in two places. In this JVM the machine's Chromium must start.
 * In a child JVM running HealthCheckProbe with CHROMIUM_PATH pointing nowhere, the printed result
 * must report failure.
 */
package com.valdavio.render

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChromiumServiceTest {
    @Test
    fun healthCheckPassesWithTheBrowserAndFailsWithout() {
        val health = ChromiumService.healthCheck()
        assertTrue(health.success, health.message)
        assertEquals("The rendererhealthcheck has succeeded", health.logs.toString())

        // The browser path is read once per JVM, so a child JVM checks one that can't start.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child uses this JVM's java binary and class path, and its output and errors are
        // merged into one stream.
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), HealthCheckProbe::class.java.name)
            .redirectErrorStream(true)
            .apply { environment()["CHROMIUM_PATH"] = "/nonexistent/chromium" }
            .start()
        // readText blocks until the child closes its output, which happens when it exits.
        val out = child.inputStream.bufferedReader().readText()
        assertTrue(out.startsWith("false Could not access Chromium"), out)
    }
}

/**
 * Entry point for the child JVM: prints the success flag and message on one line so the parent can
 * match the prefix.
 */
object HealthCheckProbe {
    @JvmStatic
    fun main(args: Array<String>) = ChromiumService.healthCheck().let { print("${it.success} ${it.message}") }
}
