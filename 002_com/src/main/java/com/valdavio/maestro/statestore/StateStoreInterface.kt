package com.valdavio.maestro.statestore

import com.valdavio.maestro.job.JobID
import com.valdavio.maestro.job.JobState

/**
 * A state store records the current state of each job,
 * keyed by the job's ID.
 */
interface StateStoreInterface {
    /**
     * update / replace a job state object in the store
     *
     * @param jobID      the unique identifier of the job to persist
     * @param jobState     the state to persist
     */
    fun setJobState(jobID: JobID, jobState: JobState)

    /**
     * retrieve a job state object from the store
     *
     * @param jobID      the unique identifier of the job to retrieve
     */
    fun getJobState(jobID: JobID): JobState?

    /**
     * remove all state affiliated with a job
     *
     * @param jobID          the unique identifier of the job having its state deleted
     *
     */
    fun deleteState(jobID: JobID)
}
