/*
 * Starts com.sun.akuma.Main in a new JVM with this test's classpath. It checks that the process
 * exits 0 within 60 seconds, prints daemonizing and leaves the indicator file behind.
 */
package com.sun.akuma

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.util.concurrent.TimeUnit

class MainTest {
    @Test
    fun `daemonizes and the parent returns once the child made the indicator file`() {
        // The indicator path is fixed in Main; its folder must exist.
        val indicator = File("/Users/exampleuser/tmp/tmp_file_yay")
        indicator.parentFile.mkdirs()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val parent = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.sun.akuma.Main")
            .redirectErrorStream(true).start()
        assertTrue(parent.waitFor(60, TimeUnit.SECONDS))
        val out = parent.inputStream.bufferedReader().readText()
        assertEquals(0, parent.exitValue())
        assertTrue(out.contains("daemonizing"), out)
        assertTrue(indicator.exists())
    }
}
