/*
 * Gives read-only access to a job's stored data through an ImmutableJob built from the data store
 * and the context's job ID.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.datastore.DataStoreInterface

class ResultJob(
    dataStore: DataStoreInterface,
    internal val jobContext: JobContext
) : ImmutableJobInterface {
    private val delegate = ImmutableJob(dataStore, jobContext.jobID)

    override val data: ImmutableJobDataInterface
        get() = delegate.data

    override val jobID: JobID
        get() = delegate.jobID

    override fun toString(): String {
        return "Result|$jobContext"
    }
}
