/*
 * Read-only job view: it pairs a job ID with data looked up under that ID's id string.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.datastore.DataStoreInterface

public class ImmutableJob(dataStore: DataStoreInterface, override val jobID: JobID) :
    ImmutableJobInterface {

    override val data: ImmutableJobDataInterface = ImmutableJobData(dataStore, jobID.id)
}
