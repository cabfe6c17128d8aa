/*
 * Creates a job under a parent context. A JobContext is built from the signature, publish TTL,
 * parent context and task list. Every MutableJobInterface call is delegated to a MutableJob over
 * MutableJobData kept in the maestro's data store.
 */
package com.valdavio.maestro.job

import com.valdavio.maestro.Maestro

public class ChildJob(
    maestro: Maestro,
    taskList: List<String>,
    signature: String? = null,
    parentContext: JobContext,
    publishTTL: Long = 0,
    internal val jobContext: JobContext = JobContext(signature, publishTTL, parentContext, taskList)
) : MutableJobInterface by MutableJob(
    MutableJobData(maestro.dataStore, jobContext),
    jobContext
) {

    /**
     * This check runs only after the context and delegate are built; an empty task list throws
     * IllegalArgumentException.
     */
    init {
        require(taskList.isNotEmpty()) { "Task list must contain at least one task" }
    }

    override fun toString() = "Child|${jobContext}"
}
