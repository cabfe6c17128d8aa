/*
 * Runs the Munch worker program as a separate JVM against the shared Redis and broker, plus a
 * loopback HTTP server that serves the page. The test plays the submitter and the finalizer. It
 * first sends one malformed job per worker thread and sees each come back, then sends a full
 * render job whose PDF and status come back. The child gets the key settings and target URL
 * through environment variables. The test-side Maestro uses the same tenant name, stores and
 * messaging, so both processes see the same jobs.
 */
package com.valdavio.munch

import com.sun.net.httpserver.HttpServer
import com.valdavio.maestro.Maestro
import com.valdavio.maestro.MaestroServices
import com.valdavio.maestro.datastore.RedisDataStore
import com.valdavio.maestro.messaging.JMSMessaging
import com.valdavio.maestro.messaging.TenantAwareQueueNamer
import com.valdavio.maestro.statestore.RedisStateStore
import com.valdavio.render.RenderOptions
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CompletableFuture
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MunchTest {
    /**
     * Minimal render options: no login, a dashboard target, 800x600 for every dimension, and a PDF
     * on portrait letter paper.
     */
    private val options = """
        {"login": {"type": "NONE"},
         "target": {"url": "/report", "presentationUrl": "/report", "type": "DASHBOARD", "id": "7", "params": null,
                    "context": "ctx", "assets": null},
         "output": {"requestedDimensions": {"width": 800, "height": 600}, "computedDimensions": {"width": 800, "height": 600},
                    "visualizationDimensions": {"width": 800, "height": 600}, "outputType": "WYSIWYG_DASHBOARD",
                    "renderType": "PDF", "orientation": "PORTRAIT", "pageSize": "LETTER"}}
    """

    @Test
    fun `the worker program renders a job's page to PDF and reports success on the finalizer job`() {
        val crypt = MaestroServices.crypt()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets a 200 reply with a page naming that path; the length sent in the headers
        // must match the bytes written.
        server.createContext("/") { exchange ->
            val body = "<html><body><h1>Report ${exchange.requestURI.path}</h1></body></html>".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The program runs as its own process, with its settings in the environment.
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The child uses this test's own java binary and class path, so it runs the same compiled
        // Munch class.
        val munch = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Munch::class.java.name)
            .redirectErrorStream(true)
            .redirectOutput(File("target/munch-test.log"))
            .apply {
                // keyEnv names are lowercase, and the child reads the same master key and EKEK
                // under their uppercase names.
                MaestroServices.keyEnv.forEach { (k, v) -> environment()[k.uppercase()] = v }
                environment()["LOOKER_MUNCH_TARGET_URL"] = "http://127.0.0.1:${server.address.port}"
                environment()["DISABLE_RENDER_ACCESS_RESTRICTIONS"] = "true"
            }.start()
        // Built directly so that the parent-queue throttle and the shutdown wait are both short,
        // at 100 ms.
        val maestro = Maestro(
            "Looker",
            RedisDataStore("redis://localhost:6379", "Looker", crypt),
            RedisStateStore("redis://localhost:6379", "Looker"),
            JMSMessaging("tcp://localhost:61616", TenantAwareQueueNamer("Looker")),
            parentQueueThrottleMillis = 100,
            shutdownWaitMillis = 100,
        )
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(90)) {
                maestro.start()
                // A job without a render job id fails in its worker: it is aborted, so its
                // submitter gets an answer, and every worker goes on to the next job.
                repeat(WORKER_THREADS) {
                    val failed = maestro.createJob(listOf(WORKER_RENDER_NAME), publishTTL = 60).submitAndWaitForResults()
                    // No render job id was set, and the failed job's answer still carries none.
                    assertEquals(null, failed.data.getLong(RenderJobDataWrapper.RENDER_JOB_ID_KEY))
                }
                val job = maestro.createJob(listOf(WORKER_RENDER_NAME), publishTTL = 60)
                // The wrapper writes typed render fields into the job's data: an id of 7, the
                // parsed options, and a script that does nothing.
                RenderJobDataWrapper(job).apply {
                    renderJobId = 7
                    renderOptions = RenderOptions.fromJson(options)
                    targetScript = "() => {}"
                }
                val result = CompletableFuture.supplyAsync { job.submitAndWaitForResults() }

                // The worker hands the job on to the finalizer task, and the test must commit
                // there before the submitter's result returns.
                val finalizer = maestro.waitForJob(WORKER_FINALIZER_NAME)
                RenderJobDataWrapper(finalizer).apply {
                    assertEquals(7L, renderJobId)
                    assertEquals(Worker.RenderJobStatus.SUCCESS.value, status)
                }
                finalizer.commit()

                val data = result.get().data
                // ISO-8859-1 maps each byte to one character, so the PDF header can be matched as
                // text.
                assertTrue(String(data.getByteArray(RenderJobDataWrapper.RENDER_JOB_DATA_KEY)!!, Charsets.ISO_8859_1).startsWith("%PDF"))
                // The submitter sees the context key set to "unknown", not the target's "ctx".
                assertEquals("unknown", data.getString(RenderJobDataWrapper.RENDER_JOB_CONTEXT_KEY))
            }
        } finally {
            // Runs even when an assertion or the timeout fails, so the child process, routers and
            // server never outlive the test.
            munch.destroyForcibly()
            maestro.stop()
            server.stop(0)
        }
    }
}
