package com.valdavio.munch

import com.valdavio.configuration.interfaces.EnvironmentInterface
import com.valdavio.maestro.job.WorkerJob
import com.valdavio.render.ChromiumService
import com.valdavio.render.PageSize
import com.valdavio.render.PageVisit
import com.valdavio.render.PrintOrientation
import com.valdavio.render.RenderException
import com.valdavio.render.RenderOptions
import com.valdavio.render.RenderService
import com.valdavio.render.RenderType
import com.valdavio.render.RendererFail
import com.valdavio.render.RendererSuccess

/**
 * Render worker
 *
 *  Pulls and processes queued render jobs.
 */
class Worker constructor(private val renderService: RenderService, private val env: EnvironmentInterface) {

    /**
     * Render job statuses
     *
     * @property value long value of job status
     */
    enum class RenderJobStatus(val value: Long) {
        SUCCESS(0),
        FAILURE(1)
    }

    /**
     * Accepts a Maestro WorkerJob of type render:job:rendering and processes the job data
     *
     * @param renderJob the WorkerJob to be processed, retrieved via an active Maestro client.
     */
    fun work(renderJob: WorkerJob) {
        val renderJobData = RenderJobDataWrapper(renderJob)
        // The finalizer child job is created and given the render job id before the try. A missing
        // id throws RenderJobMissingValueException, which the catch below does not handle.
        val finalizerJob = renderJob.createChildJob(listOf(WORKER_FINALIZER_NAME))
        val finalizerJobData = RenderJobDataWrapper(finalizerJob)
        finalizerJobData.renderJobId = renderJobData.renderJobId

        try {
            val renderOptions = renderJobData.renderOptions

            workerLogger.info("Rendering: ${renderOptions.target.presentationUrl}")

            val visits = mutableListOf<PageVisit>()

            // Only an ephemeral login adds a visit. It is added before the target, so the login
            // page is visited first.
            when (val login = renderOptions.login) {
                is RenderOptions.Login.Ephemeral -> {

                    visits.add(PageVisit(fullyQualifyUrl(login.url), renderJobData.loginScript))
                }
                RenderOptions.Login.None -> {}
            }

            visits.add(PageVisit(fullyQualifyUrl(renderOptions.target.presentationUrl), renderJobData.targetScript))

            // Page size is always LETTER. Width and height come from the computed output
            // dimensions.
            val results = renderService.render(
                type = renderOptions.output.renderType,
                pageSize = PageSize.LETTER,
                landscape = renderOptions.output.orientation == PrintOrientation.LANDSCAPE,
                width = renderOptions.output.computedDimensions.width,
                height = renderOptions.output.computedDimensions.height,
                pageVisits = visits
            )

            workerLogger.info("Rendering complete: ${results::class.java.simpleName}")

            if (results.success) {
                // The casts rely on success matching the result subtype. A mismatch raises
                // ClassCastException, which the RenderException catch does not handle.
                results as RendererSuccess
                // Only the last render is kept. Context and bytes go on the render job, while the
                // status goes on the finalizer job.
                val r = results.renders.last()
                finalizerJobData.status = RenderJobStatus.SUCCESS.value
                // A null image context is stored as "unknown", because context is non-null in the
                // job data.
                renderJobData.context = r.imageContext ?: RENDER_IMAGE_CONTEXT_UNKNOWN

                renderJobData.data = r.bytes
            } else {
                results as RendererFail

                workerLogger.warn("Rendering failed: ${results.message}")
                finalizerJobData.status = RenderJobStatus.FAILURE.value
                finalizerJobData.statusDetail = results.message
            }
        } catch (e: RenderException) {

            workerLogger.error("Rendering threw exception: ${e.message}")

            finalizerJobData.status = RenderJobStatus.FAILURE.value
            finalizerJobData.statusDetail = e.message
        }
    }

    private fun fullyQualifyUrl(url: String): String {

        return "${env.get(TARGET_URL_ENV_KEY)}$url"
    }

    companion object {

        /**
         * What string value to return when the render image context cannot be determined
         */
        private const val RENDER_IMAGE_CONTEXT_UNKNOWN = "unknown"

        /**
         * Checks that Chromium is healthy and can render a test page. Munch.main runs this before the job loop starts.
         *
         * @return Boolean whether the Worker is ready. A true signals that it is. A false signals that it is not.
         */
        fun isReady(): Boolean {
            // Runs two stages: first the Chromium health check, then a real PDF render. Either
            // failure returns false.
            val health = ChromiumService.healthCheck()
            if (!health.success) {
                workerLogger.error("ChromiumService health check failed: ${health.message}")
                workerLogger.debug(health.logs.toString())

                return false
            }

            // simple test page visit: the target the jobs' pages come from
            val pageVisit = PageVisit(url = "${System.getenv(TARGET_URL_ENV_KEY)}")

            workerLogger.debug("Rendering ${pageVisit.url} to verify chromium works")
            val results = RenderService.render(
                type = RenderType.PDF,
                pageSize = PageSize.LETTER,
                landscape = false,
                width = 800,
                height = 600,
                pageVisits = listOf(pageVisit)
            )

            if (!results.success) {
                workerLogger.error("Failed to render ${pageVisit.url} test: ${results.message}")
                return false
            }

            return true
        }
    }
}
