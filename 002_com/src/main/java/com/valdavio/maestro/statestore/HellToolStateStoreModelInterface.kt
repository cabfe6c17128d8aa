package com.valdavio.maestro.statestore

import com.valdavio.maestro.job.JobID

/**
 * HellToolStateStoreModelInterface
 *
 * Represents the model interface for implementing a HellToolStateStore.
 */
interface HellToolStateStoreModelInterface {
    // ------------------------------------------------------------------------
    //  Job State
    // ------------------------------------------------------------------------
    /**
     * set (possibly overwrite) a job state object into the model
     *
     * @param instanceIdentifier the unique identifier of this instance of Maestro
     * @param jobID              the unique identifier of the job whose state is recorded
     * @param state              the state to record for this job
     */
    fun setHellToolJobState(
        instanceIdentifier: String,
        jobID: JobID,
        state: HellToolJobState
    )

    /**
     * retrieve a job state object from the model
     *
     * @param instanceIdentifier the unique identifier of this instance of Maestro
     * @param jobID              the unique identifier of the job we want the state for
     */
    fun getHellToolJobState(
        instanceIdentifier: String,
        jobID: JobID
    ): HellToolJobState?

    // ------------------------------------------------------------------------
    //  Job Hierarchy
    // ------------------------------------------------------------------------
    /**
     * Add a child to a job to a hierarchy
     *
     * @param instanceIdentifier the unique identifier of this instance of Maestro
     * @param parentJobID        the unique identifier of the job this one descends from
     * @param childJobID         the unique identifier of the job to be added as a child
     */
    fun addChild(
        instanceIdentifier: String,
        parentJobID: JobID,
        childJobID: JobID)

    /**
     * Remove a child from a job hierarchy
     *
     * @param instanceIdentifier the unique identifier of this instance of Maestro
     * @param parentJobID        the unique identifier of the job this one descends from
     * @param childJobID         the unique identifier of the job to be removed as a child
     */
    fun removeChild(
        instanceIdentifier: String,
        parentJobID: JobID,
        childJobID: JobID)
    /**
     * get the children of a job
     *
     * @param instanceIdentifier the unique identifier of this instance of Maestro
     * @param parentJobID        the unique identifier of the parent job
     */
    fun getChildren(
        instanceIdentifier: String,
        parentJobID: JobID
    ): List<List<String>>?

    // ------------------------------------------------------------------------
    //  Housekeeping
    // ------------------------------------------------------------------------
    /**
     * remove all state associated with a job
     *
     * @param instanceIdentifier the unique identifier of this instance of Maestro
     * @param jobID              the unique identifier of the job having its state deleted
     */
    fun deleteState(
        instanceIdentifier: String,
        jobID: JobID)
}
