/*
 * Starts headless Chromium processes for rendering and checks first that the host can run them.
 * Settings come from environment variables read once, when the file's top-level values first load.
 * runWithChromium is the entry point. chromiumProcessBuilder runs systemCheck, picks a free
 * loopback port, launches Chromium with remote debugging on that port, records its pid in a file
 * under chromiumPidDir, and polls the devtools endpoint until it answers. After the caller's block
 * returns or throws, the process is stopped and its pid file is removed once the process is gone.
 */
package com.valdavio.render

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import java.io.File
import java.io.IOException
import java.net.BindException
import java.net.ConnectException
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import java.util.concurrent.TimeUnit

private const val CHROMIUM_PATH_ENV_VAR = "CHROMIUM_PATH"
private const val CHROMIUM_PID_DIR_ENV_VAR = "CHROMIUM_PID_DIR"
private const val CHROMIUM_PORT_RANGE_START_ENV_VAR = "CHROMIUM_PORT_RANGE_START"
private const val CHROMIUM_PORT_RANGE_END_ENV_VAR = "CHROMIUM_PORT_RANGE_END"

private const val ENABLE_CHROMIUM_DEBUG_ENV_VAR = "ENABLE_CHROMIUM_DEBUG"

private const val DEFAULT_CHROMIUM_PATH = "chromium"
private const val DEFAULT_CHROMIUM_PID_DIR = "chromium_pid_files"
private const val DEFAULT_CHROMIUM_PORT_RANGE_START = 40000
private const val DEFAULT_CHROMIUM_PORT_RANGE_END = 40500

private const val DEBUG_MODE = "--enable-logging=stderr --v=1"
private const val PROD_MODE = "--disable-logging"

private const val MINIMUM_CHROMIUM_VERSION = 65

private const val CONNECTION_RETRY_ATTEMPTS = 10

private const val PROCESS_KILL_TIMEOUT = 10000L

/**
 * Any non-empty value of the variable turns on stderr logging; an unset or empty variable keeps
 * logging off.
 */
private val chromiumDebug =
    if (System.getenv(ENABLE_CHROMIUM_DEBUG_ENV_VAR).isNullOrEmpty()) PROD_MODE else DEBUG_MODE

private val CHROMIUM_ARGS = arrayOf(
    "--headless",
    "--hide-scrollbars",
    "--disable-gpu",
    chromiumDebug,
    "--disable-translate",
    "--force-device-scale-factor=1",
    "--disable-extensions",
    "--disable-background-networking",
    "--safebrowsing-disable-auto-update",
    "--disable-sync",
    "--metrics-recording-only",
    "--disable-default-apps",
    "--mute-audio",
    "--no-first-run",
    "--no-default-browser-check",
    "--disable-plugin-power-saver",
    "--disable-popup-blocking",
    // Chromium refuses to run as root with its sandbox.
    *if (System.getProperty("user.name") == "root") arrayOf("--no-sandbox") else emptyArray()
)

/**
 * Captures the digits before the first dot that is followed by a digit, so "Chromium
 * 90.0.4430.212" gives 90.
 */
private val browserVersionRegex = "(\\d+)\\.\\d".toRegex()

private val objectMapper = ObjectMapper().registerModule(KotlinModule())

/**
 * The range is inclusive, 40000..40500 by default, which gives 501 candidate ports. Each bound
 * that is missing or not an integer falls back to its own default. If start ends up above end, the
 * range is empty and port selection throws.
 */
private val portRange = run {
    val rangeStart = System.getenv(CHROMIUM_PORT_RANGE_START_ENV_VAR)?.toIntOrNull()
    val rangeEnd = System.getenv(CHROMIUM_PORT_RANGE_END_ENV_VAR)?.toIntOrNull()

    IntRange(
        rangeStart ?: DEFAULT_CHROMIUM_PORT_RANGE_START,
        rangeEnd ?: DEFAULT_CHROMIUM_PORT_RANGE_END
    )
}

private val chromiumPath = System.getenv(CHROMIUM_PATH_ENV_VAR) ?: DEFAULT_CHROMIUM_PATH

/**
 * The directory is created on first access, relative to the working directory unless the variable
 * gives an absolute path. The result of mkdirs is not checked, so a failure only shows when a pid
 * file is written.
 */
internal val chromiumPidDir = run {
    val s = System.getenv(CHROMIUM_PID_DIR_ENV_VAR) ?: DEFAULT_CHROMIUM_PID_DIR
    val pidDir = File(s)
    pidDir.mkdirs()
    pidDir
}

/**
 * The health check the render worker calls before it takes jobs.
 */
object ChromiumService {
    fun healthCheck(): RendererResult = systemCheck()
}

/**
 * Runs three checks in turn: that the Chromium command runs and prints a version, that its major
 * version is at least 65, and that this JVM can start a child process, learn its pid and stop it
 * through the same pid-file path used for Chromium. IOExceptions become HealthCheckFailure
 * results; any other exception is rethrown as RenderException.
 */
internal fun systemCheck(): RendererResult {
    val msg = "Could not access Chromium, either it is not on the path accessible via '$chromiumPath' command. " +
        "Please ensure it is installed on your system and has the correct permissions"
    val version = try {
        "$chromiumPath --version".execToString()
    } catch (e: IOException) {
        return HealthCheckFailure(msg)
    } catch (e: Exception) {
        throw RenderException(msg, e)
    }
    val majorVersion = parseChromiumVersion(version)
    if (majorVersion != null) {
        if (majorVersion < MINIMUM_CHROMIUM_VERSION) {
            return HealthCheckFailure("The currently installed version of Chromium " +
                "(v$majorVersion) does not meet the minimum requirement of v65")
        }
    } else {
        return HealthCheckFailure("Can not access Chromium, is it available on the path as '$chromiumPath'?")
    }

    // cat with no input stays alive until it is killed, which gives a child process to exercise
    // the kill path on.
    val testProcessCommand = "cat"
    val process = try {
        Runtime.getRuntime().exec(testProcessCommand)
    } catch (e: IOException) {
        return HealthCheckFailure("Could not make the necessary system calls to start Chromium.")
    } catch (e: Exception) {
        throw RenderException("Could not make the necessary system calls to start Chromium", e)
    }

    return try {
        val pid = process.getPid()
        val pidFile = createPidFile(pid)
        // Passing "cat" makes the ps check look for that command instead of Chromium; isAlive
        // afterwards shows whether the kill took effect.
        kill(pidFile, testProcessCommand)
        pidFile.delete()
        if (process.isAlive) {
            HealthCheckFailure("Process does not have the correct permission to kill a child process.")
        } else {
            HealthCheckSuccess("Chromium is available and up to date", StringBuffer("The rendererhealthcheck has succeeded"))
        }
    } catch (e: Exception) {
        throw RenderException("Could not make the necessary system calls to start Chromium.", e)
    }
}

/**
 * On a top-level function this locks the file's class, so only one thread at a time checks the
 * system, picks a port and launches Chromium.
 */
@Synchronized
private fun chromiumProcessBuilder(): ChromiumInstance {
    val systemCheckResult = systemCheck()
    if (!systemCheckResult.success) {
        throw RenderException("Health check failed: ${systemCheckResult.message}")
    }
    val port = getNextPortInRange(portRange)
    val command = listOf(chromiumPath, "--remote-debugging-port=$port", *CHROMIUM_ARGS)
    val process = try {
        ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    } catch (e: Exception) {
        throw RenderException("Couldn't start Chromium: ${e.message}", e)
    }
    var pid = 0L
    var pidFile: File? = null
    try {
        pid = process.getPid()
        pidFile = createPidFile(pid)
        // Throws RenderException after 11 failed polls; any exception in this block lands in the
        // catch, which stops the process.
        waitForDevtools(port)
        process.inputStream.close()
        process.outputStream.close()
    } catch (e: Exception) {
        // The pid file is deleted only once the process is confirmed dead, so a file left behind
        // points at a process that may still be running.
        if (kill(process)) {
            pidFile?.delete()
        }
        throw RenderException("Couldn't start Chromium: ${e.message}", e)
    }
    return ChromiumInstance(process, port, pid, pidFile)
}

/**
 * The block receives a running instance. The finally clause stops Chromium whether the block
 * returns or throws, and keeps the pid file if the process survives the kill.
 */
fun <T : Any?> runWithChromium(chromiumClient: (ChromiumInstance) -> T): T {
    val chromiumInstance = chromiumProcessBuilder()
    return try {
        chromiumClient(chromiumInstance)
    } finally {
        if (kill(chromiumInstance.process))
            chromiumInstance.pidFile.delete()
    }
}

private fun createPidFile(pid: Long): File {
    val uuid = UUID.randomUUID().toString()
    val file = File(chromiumPidDir.absolutePath + "/pid_$uuid")
    file.writeText(pid.toString())
    return file
}

/**
 * Returns whether the command finished within the timeout, given in seconds; callers ignore the
 * result.
 */
private fun String.exec(timeout: Long = 5) =
    Runtime.getRuntime().exec(this).waitFor(timeout, TimeUnit.SECONDS)

/**
 * Waits at most timeout seconds for the process to exit, but reading stdout to the end still
 * blocks until the process closes it.
 */
private fun String.execToString(timeout: Long = 1): String {
    val process = Runtime.getRuntime().exec(this)
    process.waitFor(timeout, TimeUnit.SECONDS)
    return process.inputStream.bufferedReader().readText()
}

/**
 * Matches by substring on the lowercased ps output, so the command name must be passed in
 * lowercase. A pid with no process prints only the header, which gives false.
 */
private fun processStartedWithCommand(pid: Long, command: String): Boolean =
    "ps -p $pid".execToString().toLowerCase().contains(command)

/**
 * Sends SIGTERM, then SIGKILL if the process still shows after wait's ten-second window. Nothing
 * is sent when the pid no longer matches the command.
 */
private fun kill(pid: Long, command: String = chromiumPath) {
    if (processStartedWithCommand(pid, command)) {
        "kill $pid".exec()
        // savagely kill
        if (!wait(pid, command)) "kill -9 $pid".exec()
    }
}

/**
 * Polls ps every 500 ms and returns true as soon as the process is gone, or false once 10000 ms
 * have passed.
 */
private fun wait(pid: Long, command: String): Boolean {
    val startTime = System.nanoTime()
    var elapsedTime: Long
    do {
        if (!processStartedWithCommand(pid, command)) return true
        Thread.sleep(500)
        elapsedTime = TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS)
    } while (elapsedTime < PROCESS_KILL_TIMEOUT)
    return false
}

/**
 * The file is deleted only when the process is gone afterwards; a file whose text is not a number
 * is left untouched.
 */
private fun kill(pidFile: File, command: String = chromiumPath) {
    pidFile.readText().toLongOrNull()?.let {
        if (processStartedWithCommand(it, command)) kill(it, command)
        if (!processStartedWithCommand(it, command)) pidFile.delete()
    }
}

/**
 * Follows the same terminate-then-force pattern through the Process handle, waiting up to 10 s
 * after destroy before calling destroyForcibly. Returns true only when the process is no longer
 * alive.
 */
private fun kill(process: Process): Boolean {
    if (process.isAlive) {
        process.destroy()
        if (!process.waitFor(PROCESS_KILL_TIMEOUT, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
        }
    }
    return !process.isAlive
}

private fun Process.getPid(): Long =
    try {
        // A process that can't report its pid becomes a RenderException.
        pid()
    } catch (e: Exception) {
        throw RenderException("UNIX pid not found.  Chromium Renderer is only supported on Linux and MacOS systems: $e (${e.message})")
    }

/**
 * The range 0..CONNECTION_RETRY_ATTEMPTS is inclusive, so there are up to 11 attempts 500 ms
 * apart, about 5.5 s before giving up.
 */
private fun waitForDevtools(port: Int) {
    for (i in 0..CONNECTION_RETRY_ATTEMPTS) {
        if (testDevtoolsConnection(port)) {
            return
        } else {
            Thread.sleep(500)
        }
    }
    throw RenderException("Could not connect to devtools.")
}

/**
 * /json/list returns a JSON array of debuggable targets, and an empty array counts as not ready.
 * Only ConnectException maps to false; other I/O errors propagate to the caller.
 */
fun testDevtoolsConnection(port: Int): Boolean {
    val devToolsUrl = URL("http://localhost:$port/json/list")
    try {
        devToolsUrl.openStream().use {
            val devtoolsList: List<LinkedHashMap<String, Any>> = objectMapper
                .readValue(it.bufferedReader(), List::class.java) as List<LinkedHashMap<String, Any>>
            return devtoolsList.isNotEmpty()
        }
    } catch (e: ConnectException) {
        return false
    }
}

fun parseChromiumVersion(processOut: String): Int? {
    return browserVersionRegex.find(processOut)?.groupValues?.get(1)?.toInt()
}

/**
 * A port qualifies only if both a TCP socket on the loopback address and a UDP socket on the
 * wildcard address can bind it. Both sockets are closed before the port is returned, and only
 * BindException moves on to the next port.
 */
private fun getNextPortInRange(portRange: IntRange) : Int {
    val host = getInet4Address()
    // Take all the ports in the range and try them in random order.
    portRange.toMutableList().apply { shuffle() }.forEach { port ->
        try {
            ServerSocket(port, 1, host).use { socket ->
                socket.reuseAddress = true
                DatagramSocket(port).use {
                    it.reuseAddress = true
                    return port
                }
            }
        } catch (e: BindException) {
            // Port can't be bound, trying the next one.
        }
    }
    throw RenderException("No open ports in range")
}

private fun getInet4Address(): Inet4Address =
    NetworkInterface.getNetworkInterfaces().toList().filter { it.isLoopback }
        .flatMap { it.inetAddresses.toList() }.firstNotNullOfOrNull { it as? Inet4Address }
        ?: throw RenderException("Local loopback hostname not available")
