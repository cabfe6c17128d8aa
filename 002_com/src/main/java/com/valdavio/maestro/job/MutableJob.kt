/*
 * Pairs the given job data with a context; the job ID is read from the context on every access.
 */
package com.valdavio.maestro.job

class MutableJob(
        mutableJobData: MutableJobDataInterface,
        private val jobContext: JobContext
) : MutableJobInterface {
    override val data = mutableJobData
    override val jobID: JobID
        get() = jobContext.jobID
}
