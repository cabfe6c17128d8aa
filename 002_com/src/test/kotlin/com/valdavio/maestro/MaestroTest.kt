/*
 * Exercises Maestro job routing. A job created with a list of task names is submitted, each task
 * is taken with waitForJob, its data is changed, and it is then committed (moving the job on) or
 * aborted. The submitter finally receives the resulting data. The blocking wait for results runs
 * on another thread, so the test thread can play the workers, and assertTimeoutPreemptively bounds
 * each test.
 */
package com.valdavio.maestro

import com.valdavio.maestro.job.ResultJob
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.jms.InvalidDestinationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MaestroTest {
    /**
     * Collects the live threads whose names start with "maestro-". Comparing the set before and
     * after shows that stop ends the routers.
     */
    private fun routerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("maestro-") && it.isAlive }.toSet()

    /**
     * submitAndWaitForResults blocks until the last task finishes, so it runs on the common pool
     * while the test drives the tasks.
     */
    private fun waitAsync(job: () -> ResultJob) = CompletableFuture.supplyAsync(job)

    @Test
    fun `factory maestros route a job through two tasks while started, and their routers end on stop`() =
        assertTimeoutPreemptively(Duration.ofSeconds(60)) {
            val before = routerThreads()
            // Both a factory-made maestro with crypt services and an in-memory one must pass the
            // same steps.
            for (maestro in listOf(MaestroFactory.create("Looker", MaestroServices.crypt()), MaestroFactory.createInMemory("t1"))) {
                maestro.start()
                val job = maestro.createJob(listOf("first", "second"), publishTTL = 60)
                job.data.setString("trail", "new")
                job.data.setLong("n", 21)
                job.data.setByteArray("raw", byteArrayOf(1, 2))
                val result = waitAsync { job.submitAndWaitForResults() }
                for (task in listOf("first", "second")) {
                    // Each task appends its name and doubles n. Trace: 21→42→84, and the trail
                    // goes new→new>first→new>first>second.
                    maestro.waitForJob(task).apply { data.setString("trail", data.getString("trail") + ">" + task); data.setLong("n", data.getLong("n")!! * 2) }.commit()
                }
                val done = result.get(20, TimeUnit.SECONDS).data
                assertEquals("new>first>second", done.getString("trail"))
                assertEquals(84L, done.getLong("n"))
                // The byte array must come back unchanged after passing through both tasks.
                assertEquals(listOf<Byte>(1, 2), done.getByteArray("raw")!!.toList())
                // The wait's subscription is gone once the results are taken.
                maestro.messaging.createSession().use { session ->
                    assertThrows<InvalidDestinationException> {
                        // Unsubscribing under the job ID must fail with
                        // InvalidDestinationException, which shows the subscription made for the
                        // wait is already gone.
                        session.createTopic(maestro.messaging.namer.resultTopicName(), true).unsubscribe(job.jobID.toString())
                    }
                }
                maestro.stop()
            }
            // Polls every 50 ms until the router threads match the starting set; if they never do,
            // the 60-second timeout ends the test.
            while (routerThreads() != before) Thread.sleep(50)
        }

    @Test
    fun `worker reads and writes data, waits for its child, moves on, and an abort drops its writes`() =
        assertTimeoutPreemptively(Duration.ofSeconds(20)) {
            val maestro = MaestroFactory.createInMemory("t3")
            maestro.start()
            val job = maestro.createJob(listOf("parent", "next"), publishTTL = 60)
            job.data.setString("in", "x")
            val result = waitAsync { job.submitAndWaitForResults() }

            // The parent reads "x", writes "xy" and creates a child job with its own data before
            // committing.
            maestro.waitForJob("parent").apply {
                data.setString("out", data.getString("in") + "y")
                createChildJob(listOf("child")).data.setString("for-child", "c")
            }.commit()
            // The child sees the data its parent set before the parent committed.
            maestro.waitForJob("child").apply {
                assertEquals("c", data.getString("for-child"))
            }.commit()
            // The next task sees the parent's committed "xy"; abort then discards the write of
            // "dropped".
            maestro.waitForJob("next").apply {
                assertEquals("xy", data.getString("out"))
                data.setString("out", "dropped")
            }.abort()

            // The result keeps "xy", so the aborted write never reached the job's data.
            assertEquals("xy", result.get(10, TimeUnit.SECONDS).data.getString("out"))
            maestro.stop()
        }

    @Test
    fun `a job is inspected by its slug, and a malformed slug is refused`() {
        val maestro = MaestroFactory.create("Looker", MaestroServices.crypt())
        val job = maestro.createJob(listOf("inspect"))
        job.data.setString("k", "v")
        job.submit()
        // The job ID's string form is the slug used for lookups.
        val slug = job.jobID.toString()
        // No worker has taken the job, so its current task is still the first one.
        assertEquals("inspect", maestro.getJobCurrentTask(slug))
        assertEquals("v", maestro.getJobData(slug)!!.getString("k"))
        // A slug that names no job, and one without a separator, both yield null rather than an
        // exception.
        assertNull(maestro.getJobCurrentTask("x|unknown"))
        assertNull(maestro.getJobCurrentTask("no-separator"))
        assertNull(maestro.getJobData("no-separator"))
        maestro.stop()
    }
}
