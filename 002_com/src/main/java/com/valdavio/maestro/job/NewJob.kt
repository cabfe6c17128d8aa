/*
 * Builds a job from a task list, lets callers stage data on it and submits it through Maestro. The
 * data and the job ID come from a MutableJob delegate that shares this job's context. Submit
 * commits the staged data and then passes the context to Maestro.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.Maestro
import io.micrometer.core.instrument.Metrics

class NewJob(
    private val maestro: Maestro,
    taskList: List<String>,
    signature: String? = null,
    publishTTL: Long = 0L,
    internal val jobContext: JobContext = JobContext(signature, publishTTL, taskList = taskList)
) : MutableJobInterface {

    private val delegate = MutableJob(MutableJobData(maestro.dataStore, jobContext), jobContext)

    override val data: MutableJobDataInterface
        get() = delegate.data

    override val jobID: JobID
        get() = delegate.jobID

    init {
        // An empty task list is rejected at construction.
        if (taskList.isEmpty()) {
            throw IllegalArgumentException("Task list must contain at least one task")
        }
    }

    fun submit() {
        // Counted on every call, including calls that return early.
        Metrics.counter("${Maestro.MAESTRO_METRICS_PREFIX}.new_job.submit").increment()
        // A stored state for this job ID means it was already submitted, so repeat calls do
        // nothing.
        if (maestro.stateStore.getJobState(jobContext.jobID) != null) { // already submitted
            return
        }

        // Data is committed before the context is submitted, so it is in the store when Maestro
        // gets the job.
        data.commit()
        maestro.submitJobContext(jobContext)
    }

    /*
        Submit a job, wait for it to complete, and get the result
     */
    fun submitAndWaitForResults(): ResultJob {
        // Submitted only once subscribed, so results published quickly are not lost.
        return maestro.waitForResults(jobContext.jobID) { submit() }
    }

    override fun toString(): String {
        return "New|$jobContext"
    }
}
