package com.valdavio.munch

import com.valdavio.configuration.SystemEnvironment
import com.valdavio.maestro.MaestroFactory
import com.valdavio.render.RenderService
import java.util.concurrent.Executors

/**
 * Main entrypoint for the render service, running this command runs the health checks and then starts the
 * worker threads that consume render jobs from Maestro
 */
object Munch {

    @JvmStatic
    fun main(args: Array<String>) {

        // One Maestro client is shared by every worker thread.
        val maestro = MaestroFactory.create("Looker")


        munchLogger.info("Running health checks")

        // Health checks run before the pool exists, so no job is taken when Chromium is unhealthy.
        // The process then exits with -1.
        if (!Worker.isReady()) {

            System.exit(-1)

            return
        }

        val workerPool = Executors.newFixedThreadPool(WORKER_THREADS)

        munchLogger.info("Starting $WORKER_THREADS worker threads")

        repeat(WORKER_THREADS) {

            // Each thread gets its own Worker and SystemEnvironment.
            val worker = Worker(
                renderService = RenderService,
                env = SystemEnvironment()
            )

            workerPool.submit {
                // The loop never ends, so each job loop holds one pool thread for the life of the
                // process.
                while (true) {

                    val job = maestro.waitForJob(WORKER_RENDER_NAME)

                    munchLogger.info("received: $job")

                    try {
                        worker.work(job)

                        // commit() runs only after work() returns normally.
                        job.commit()

                        munchLogger.info("done with $job")
                    } catch (e: Exception) {
                        munchLogger.error("failed on $job", e)
                        // A failed job is not committed: abort kills it and closes its message
                        // session, so its submitter gets an answer instead of waiting forever.
                        try {
                            job.abort()
                        } catch (abortFailure: Exception) {
                            munchLogger.error("could not abort $job", abortFailure)
                        }
                    }
                }
            }
        }
    }
}
