/*
 * Adapts StateStoreInterface onto a HellToolStateStoreModelInterface, passing the fixed
 * instanceIdentifier with each model call so one model can hold state for several instances.
 * JobState is copied field by field into a HellToolJobState on write and back into a JobState on
 * read.
 */
package com.valdavio.maestro.statestore

import com.valdavio.maestro.job.JobID
import com.valdavio.maestro.job.JobState

/** Implements an HellTool job state backed by a data model as a state store
 */
class HellToolStateStore (
    private val instanceIdentifier: String,
    private val model: HellToolStateStoreModelInterface
) : StateStoreInterface {
    override fun setJobState(jobID: JobID, jobState: JobState) {
        model.setHellToolJobState(
            instanceIdentifier=instanceIdentifier, 
            jobID = jobID, 
            state = HellToolJobState(task=jobState.task, ts=jobState.ts)
        )
    }

    override fun getJobState(jobID: JobID): JobState? {
        val state = model.getHellToolJobState(instanceIdentifier, jobID)
        // A null from the model passes straight through, so a job with no recorded state reads as
        // absent rather than failing.
        return if (state != null) JobState(task=state.task, ts=state.ts) else null
    }

    private fun addChild(
        parentJobID: JobID,
        childJobID: JobID) {
        model.addChild(instanceIdentifier, parentJobID, childJobID)
    }

    override fun deleteState(jobID: JobID) {
        model.deleteState(instanceIdentifier, jobID)
    }

}
