package com.valdavio.maestro.job

import com.valdavio.maestro.Maestro
import com.valdavio.message.Session
import io.micrometer.core.instrument.Metrics

/**
 * A worker's handle on one job. It is thawed on construction, and commit or abort each require it
 * still thawed and freeze it again.
 */
class WorkerJob(
        private val maestro: Maestro,
        internal val jobContext: JobContext,
        internal val jobData: MutableJobData,
        private val workerName: String,
        private val session: Session
) : MutableJobInterface {

    private val delegate = MutableJob(jobData, jobContext)
    private val _children = mutableListOf<ChildJob>()

    init {
        // Thaw it on construction.
        // When you abort or commit, it freezes.
        jobContext.thaw()
    }

    fun createChildJob(
            taskList: List<String>,
            signature: String? = null,
            publishTTL: Long = 0
    ): ChildJob {
        // Children can only be added before commit or abort freezes the context.
        jobContext.assertThawed()

        if (taskList.isEmpty()) {
            throw IllegalArgumentException("Must submit at least one task")
        }

        val child = ChildJob(
                maestro,
                taskList,
                signature,
                jobContext,
                publishTTL
        )

        // Kept here so commit can submit each child after the message session has committed.
        _children.add(child)

        // Register the child with the parent.
        // This lets the parent know which children to wait for results for.
        jobContext.addChild(child.jobContext)

        return child
    }

    /*
     * Basically:
     * 1. Commit the job data, then freeze our JobContext
     * 2. Commit the message session.
     * 3. Submit the children and the parent, or commit the job if there are no children.
     */
    fun commit() {
        Metrics.counter("${Maestro.MAESTRO_METRICS_PREFIX}.worker_job.commit").increment()
        jobContext.assertThawed()
        // Written before the freeze: if the data store fails, the job is still thawed and the
        // caller can abort it, which closes the message session.
        jobData.commit()
        // Once frozen, any later createChildJob, commit or abort fails the thawed assertion.
        jobContext.freeze()
        jobContext.addLedgerEntry(LedgerEntryCommitTask(workerName))

        // This ends the *message* transaction.
        // Everything after this should be idempotent, or at least
        // self-correcting.
        session.commit()
        session.close()

        if (_children.size > 0) {
            logger.debug { "submitting ${_children.size} children of $jobContext" }
            _children.forEach { child ->
                // we have to include this in the parent's JobContext so we can track children
                jobContext.addLedgerEntry(LedgerEntryCreateChild(workerName, child.jobID))
                // Skipping children that already have state makes a retried commit leave them
                // alone, which keeps this part repeatable.
                if (maestro.stateStore.getJobState(child.jobID) == null) {
                    // submit this child ONLY if there's no state for it in state store.
                    child.data.commit()
                    maestro.submitJobContext(child.jobContext)
                }
            }

            // Now, submit the parent back to myself for later handling.
            logger.debug { "submitting parent $jobContext back for routing, has ${jobContext.children.size} children" }
            // With children the parent is not finished, so it is resubmitted instead of committed.
            maestro.submitJobContext(jobContext)
        } else {
            logger.debug { "committing $jobContext" }
            // No children, so we're all done.
            maestro.commitJobContext(workerName, jobContext)
        }
    }

    /*
     * If this job aborts, kill it.
     */
    fun abort() {
        Metrics.counter("${Maestro.MAESTRO_METRICS_PREFIX}.worker_job.abort").increment()
        jobContext.assertThawed()
        logger.debug { "Aborting $jobContext" }
        jobContext.freeze()
        // Aborting skips jobData.commit, so this worker's data changes are never committed.
        jobContext.kill()
        // Don't do any updates to the job itself.
        jobContext.addLedgerEntry(LedgerEntryAborted())

        // Close out the transaction.
        session.commit()
        session.close()

        maestro.commitJobContext(workerName, jobContext)
    }

    override fun toString(): String = "Worker[$workerName]|$jobContext"

    override val data: MutableJobDataInterface
        get() = delegate.data
    override val jobID: JobID
        get() = delegate.jobID
}
