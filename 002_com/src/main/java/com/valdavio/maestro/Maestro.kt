package com.valdavio.maestro

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.valdavio.maestro.datastore.DataStoreInterface
import com.valdavio.maestro.job.ImmutableJobData
import com.valdavio.maestro.job.ImmutableJobDataInterface
import com.valdavio.maestro.job.JobContext
import com.valdavio.maestro.job.JobID
import com.valdavio.maestro.job.JobState
import com.valdavio.maestro.job.LedgerEntryCommitTask
import com.valdavio.maestro.job.LedgerEntryDequeueTask
import com.valdavio.maestro.job.LedgerEntryEOL
import com.valdavio.maestro.job.LedgerEntryEnqueueTask
import com.valdavio.maestro.job.LedgerEntryInternalError
import com.valdavio.maestro.job.LedgerEntryKilled
import com.valdavio.maestro.job.LedgerEntryPollParent
import com.valdavio.maestro.job.LedgerEntryPublished
import com.valdavio.maestro.job.LedgerEntryReceivedResults
import com.valdavio.maestro.job.MutableJobData
import com.valdavio.maestro.job.NewJob
import com.valdavio.maestro.job.ResultJob
import com.valdavio.maestro.job.WorkerJob
import com.valdavio.maestro.messaging.MessagingInterface
import com.valdavio.maestro.statestore.StateStoreInterface
import org.redisson.client.RedisException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The Maestro class orchestrates the complete lifecycle of a job, except for doing the actual
 * work on it.
 *
 * A [WorkerJob] is created for each job being processed.  The job contains references to
 * data (which is read/written using the [DataStoreInterface]), it's current state
 * (in [JobState]), and it's [JobContext] which contains the immutable job meta-data (such as
 * it's unique ID and what work tasks it needs to do.)
 *
 * Jobs progress through three main message queues.  Task queues, which the Maestro client
 * consumes so it can actually do work.  A result queue, which Maestro uses to route results
 * back through it's code so it can decide if subsequent tasks need to be worked on or where to
 * ultimately send the final results. And a parent queue for routing child results to where the
 * parent job is waiting.
 *
 * Results can be published depending on what [publishTTL] was set to.  If this is greater
 * than 0, the results are published and also stored in the [DataStoreInterface] for the
 * supplied TTL.  If less than or equal to 0, the job data and job state are immediately deleted.
 *
 * A job lifecycle looks like this:
 *
 * * A job is created with one or more tasks via [createJob], which returns a [NewJob].
 * * The client calls [WorkerJob.commit], which stores the current data and [JobContext] state into
 * the Maestro cluster.
 * * The Result Manager running in the cluster dequeues the job, commits the next task, and then
 * re-enqueues the task onto the next task queue
 * * The task queues are consumed by [waitForJob], returning a [WorkerJob] for each item
 * dequeued. The client does the work and marks all sub-tasks as [SubTaskResult.WORKER_COMPLETE] and
 * the job as [TaskResult.WORKER_COMPLETE] before calling [WorkerJob.commit].
 * * Upon [WorkerJob.commit], the Result Manager checks if there are children defined in the
 * [JobContext].  If so, the Result Manager enqueues the full [JobContext] on the parent queue,
 * where it waits until all children have finished.
 * * If there are no children, the Result Manager marks the job [TaskResult.RESULTS_AVAILABLE]
 * and enqueues the [JobContext] onto the results queue.
 * * The job client waiting for the results pulls the results off the results queue and constructs
 * a [ResultJob].
 *
 * The job client starts a client by calling [start()], and call [ResultJob.finalizeJob], which
 * deletes all job data and state.  Each client is responsible for eventually calling [stop()],
 * which cleanly shuts down the Maestro client and all associated services.
 *
 * @param instanceIdentifier The name to give this instance of Maestro. Needs to be unique per
 * instance running.
 * @param dataStore The interface used to access the BlobStore where job data is read/written.
 * @param stateStore The interface used to access the StateStore where job state is read/written.
 * @param messaging The interface used to enqueue and dequeue work
 * @param resultManagerPoolSize the number of threads to use for the result manager
 * @param parentManagerPoolSize the number of threads to use for the parent manager
 * @param retryPeriodMs the amount of time to wait (in millis) before retrying after an
 * exception occurs
 * @param parentQueueThrottleMillis how long in millis to wait before attempting to re-process
 * parent jobs iff the last enqueued parent job is this many millisbefore "now"
 * @param shutdownWaitMillis how long in millis to wait for the result manager to shutdown
 * gracefully,
 * after which it is forcibly shut down
 */
class Maestro(
    internal val instanceIdentifier: String,
    internal val dataStore: DataStoreInterface,
    internal val stateStore: StateStoreInterface,
    internal val messaging: MessagingInterface,
    private val resultManagerPoolSize: Int = 1,
    private val parentManagerPoolSize: Int = 1,
    private val retryPeriodMs: Long = 15_000L,
    private val parentQueueThrottleMillis: Long = 5_000L,
    private val shutdownWaitMillis: Long = 10_000,
) {
    private var resultManagerPool: ExecutorService =
        Executors.newFixedThreadPool(
            resultManagerPoolSize,
            ThreadFactoryBuilder().setNameFormat("maestro-result-manager-thread-%d").build(),
        )
    private var isResultManagerRunning: Boolean = false

    private var parentManagerPool: ExecutorService =
        Executors.newFixedThreadPool(
            parentManagerPoolSize,
            ThreadFactoryBuilder().setNameFormat("maestro-parent-manager-thread-%d").build(),
        )
    private var isParentManagerRunning: Boolean = false

    /**
     * Create a new job that will be run through [taskList].  The order of the tasks
     * in [taskList] are the order in which the tasks will be run.
     *
     * @param taskList - list of task names submitted for execution
     * @param signature - optional job signature to attach to the JobID
     * @param publishTTL - if greater than 0, after running the plan results will be published.  If
     * this is less than or equal to 0, the results are immediately deleted.
     *
     * @return the new [NewJob] instance; clients can add data, commit, and then wait
     * for results.
     */
    fun createJob(
        taskList: List<String>,
        signature: String? = null,
        publishTTL: Long = 0,
    ): NewJob {
        val newJob = NewJob(this, taskList, signature, publishTTL)
        logger.debug { "Created job: ${newJob.jobID}" }
        return newJob
    }

    /**
     * Waits for a job on [taskName].
     *
     * @param taskName - the task to wait for a job on
     *
     * @return the next [WorkerJob] for [taskName]
     */
    fun waitForJob(taskName: String): WorkerJob {
        logger.debug { "Waiting for job on $taskName" }
        // Not closed here. The open session is handed to WorkerJob, which then owns it.
        val session = messaging.createSession()
        val jobContext = JobContext.fromMessage(messaging.dequeueWork(session, taskName))
        logger.debug { "Dequeued job $jobContext on $taskName" }
        // Recorded in the in-memory context. It reaches the queues only when the context is
        // serialized again on commit.
        jobContext.addLedgerEntry(LedgerEntryDequeueTask(taskName))
        return WorkerJob(
            this,
            jobContext,
            MutableJobData(dataStore, jobContext),
            taskName,
            session,
        )
    }

    /**
     * Waits for the results of [jobID]
     *
     * @param jobID the JobID to wait for results on
     * @param beforeWait run once the wait has subscribed, e.g. to submit the job
     *
     * @return the [ResultJob] for [jobID]
     */
    @JvmOverloads
    fun waitForResults(jobID: JobID, beforeWait: () -> Unit = {}): ResultJob {
        logger.debug { "Waiting for $jobID" }
        return messaging.createSession().use {
            val jobContextMessage = messaging.waitForResults(it, jobID, beforeWait)
            logger.debug { "Received results for $jobContextMessage" }
            // Commits the dequeue, then drops the wait's durable subscription, before building the
            // ResultJob. Returning from inside use{} still closes the session.
            it.commit()
            it.createTopic(messaging.namer.resultTopicName(), true).unsubscribe(jobID.toString())
            return ResultJob(
                dataStore,
                JobContext.fromMessage(jobContextMessage),
            )
        }
    }

    /**
     * Given a [slug], return the current Task the job is working on or is waiting on or
     * null if no known state is available.  Also returns null if the slug is not a
     * valid JobID
     */
    fun getJobCurrentTask(slug: String): String? {
        try {
            // A null state and a RedisException both give null, so callers cannot tell "unknown
            // job" from a state-store failure.
            return stateStore.getJobState(JobID.createFromString(slug))?.task
        } catch (e: MaestroInvalidJobID) {
            logger.warn { "invalid JobID slug: $slug" }
        } catch (redisException: RedisException) {
            logger.warn { "Exception getting job state: $redisException, returning null" }
        }
        return null
    }

    /**
     * Given a [slug], return the Immutable job data for that slug or null if the slug is
     * not a valid JobID
     */
    fun getJobData(slug: String): ImmutableJobDataInterface? {
        try {
            // Only the slug's format is checked here. A valid JobID yields a data handle even if
            // nothing is stored for it.
            return ImmutableJobData(dataStore, JobID.createFromString(slug).id)
        } catch (e: MaestroInvalidJobID) {
            logger.warn { "invalid JobID slug: $slug" }
        }
        return null
    }

    /**
     * Starts the Job Context route and result managers.  Never blocks and can safely be called
     * if either thread is already running.
     */
    @Synchronized
    fun start() {
        // @Synchronized together with setting the flag before submit means repeated start() calls
        // submit at most one loop per manager.
        if (!isResultManagerRunning) {
            logger.info { "Starting Result Manager" }
            isResultManagerRunning = true
            // Exactly one loop task is submitted to this pool per start.
            resultManagerPool.submit {
                try {
                    while (isResultManagerRunning) {
                        try {
                            messaging.createSession().use {
                                val jobContext =
                                    JobContext.fromMessage(messaging.dequeueResults(it))
                                // The ledger entry is carried into route(), which serializes the
                                // context with it.
                                jobContext.addLedgerEntry(LedgerEntryReceivedResults())
                                logger.debug { "Results for $jobContext received.  Routing." }
                                route(jobContext)
                                // Committed only after route() returns. If routing throws, use{}
                                // closes the session without committing the dequeue.
                                it.commit()
                            }
                        } catch (e: InterruptedException) {
                            // this is raised when the thread is closing down
                        } catch (e: Exception) {
                            // During stop() the flag is already false, so errors raised by the
                            // shutdown skip the log and the retry sleep. An interrupt during
                            // Thread.sleep leaves the loop and goes to the finally block.
                            if (isResultManagerRunning) {
                                logger.warn { "Result Manager exception: $e" }
                                // this is debounce in case of a problem that persists
                                Thread.sleep(retryPeriodMs)
                            }
                        }
                    }
                } finally {
                    logger.info { "Shutting down Result Manager" }
                }
            }
        }

        if (!isParentManagerRunning) {
            logger.info { "Starting Parent Manager" }
            isParentManagerRunning = true
            parentManagerPool.submit {
                try {
                    while (isParentManagerRunning) {
                        // Reset to "now" on every pass, so if the dequeue throws, or the message
                        // has no enqueueTimeMillis, the throttle check below always sleeps. With
                        // an enqueue time, the check sleeps only for recent messages: enqueued at
                        // 10_000, now 12_000, throttle 5_000 gives 15_000 > 12_000, so it sleeps
                        // 5_000 ms.
                        var lastAccessedMillis = System.currentTimeMillis()
                        try {
                            messaging.createSession().use {
                                val message = messaging.dequeueParent(it)
                                val jobContext = JobContext.fromMessage(message)
                                // if possible, get the enqueued time.
                                // if not set, set it to now.
                                lastAccessedMillis =
                                    message.stringProperties["enqueueTimeMillis"]?.toLong()
                                        ?: System.currentTimeMillis()
                                jobContext.addLedgerEntry(LedgerEntryPollParent())
                                logger.debug { "Parent job $jobContext received.  Routing." }
                                route(jobContext)
                                // Same ordering as the result manager: the parent dequeue is
                                // committed only after route() has re-enqueued or finished the
                                // job.
                                it.commit()
                            }
                        } catch (e: InterruptedException) {
                            // this is raised when the thread is closing down
                        } catch (e: Exception) {
                            logger.warn { "Parent Manager exception: $e" }
                            // this is debounce in case of a problem that persists
                            Thread.sleep(retryPeriodMs)
                        }
                        // this debounces looking at the parent queue if there are
                        // jobs there and the parent manager thread count is too low
                        if (lastAccessedMillis + parentQueueThrottleMillis >
                            System.currentTimeMillis()
                        ) {
                            logger.debug { "Throttling the parent queue" }
                            // Sleeps the full throttle period, not just the time left until
                            // enqueue time plus throttle.
                            Thread.sleep(parentQueueThrottleMillis)
                        }
                    }
                } catch (e: Exception) {
                    // An exception out of either Thread.sleep, such as the interrupt from
                    // shutdownNow(), ends the parent loop here. It is logged only while the
                    // manager is still meant to be running.
                    if (isParentManagerRunning) {
                        logger.error { "Parent Manager Exception: $e" }
                    }
                } finally {
                    logger.info { "Shutting down Parent Manager" }
                }
            }
        }
    }

    /**
     * Stops the job context router and result manager if they are running.  Can safely be
     * called if neither are running.
     *
     * Note that after [stop()] is called, a Maestro instance cannot be restarted.
     *
     * This also closes the supplied [MessagingInterface]
     */
    @Synchronized
    fun stop() {
        if (isResultManagerRunning) {
            logger.info { "Shutting down Result Manager" }
            isResultManagerRunning = false
            // The pools are never recreated after shutdown, which is why an instance cannot be
            // restarted.
            resultManagerPool.shutdown()
            // Waits up to shutdownWaitMillis, then interrupts. A blocked dequeue or sleep then
            // ends via the InterruptedException handling in start(). The two pools are drained one
            // after the other, so stop() can block about twice shutdownWaitMillis (20 s with
            // defaults).
            if (!resultManagerPool.awaitTermination(shutdownWaitMillis, TimeUnit.MILLISECONDS)) {
                resultManagerPool.shutdownNow()
            }
        }
        if (isParentManagerRunning) {
            logger.info { "Shutting down Parent Manager" }
            isParentManagerRunning = false
            parentManagerPool.shutdown()
            if (!parentManagerPool.awaitTermination(shutdownWaitMillis, TimeUnit.MILLISECONDS)) {
                parentManagerPool.shutdownNow()
            }
        }
        // Closed last, after both loops have ended or been interrupted, and closed even when
        // neither manager was running.
        messaging.close()
    }

    // commits [jobContext] onto the results queue so it can be routed to the
    // next task or final destination
    internal fun commitJobContext(
        workerName: String,
        jobContext: JobContext,
    ) {
        messaging.createSession().use {
            logger.info { "Committing results for $jobContext on $workerName" }
            jobContext.addLedgerEntry(LedgerEntryCommitTask(workerName))
            messaging.enqueueResults(it, JobContext.toMessage(jobContext))
            it.commit()
        }
    }

    internal fun submitJobContext(jobContext: JobContext) {
        logger.info { "$jobContext has been submitted for ${jobContext.plan}" }
        // Routes synchronously on the caller's thread instead of through the results queue, so
        // routing exceptions reach the caller.
        route(jobContext)
    }

    // routes [jobContext] to where it needs to go depending on what state [jobContext] is in.
    //
    // * if all children have not finished, JobContext is enqueued back onto the parent queue
    // * if more tasks are in [jobContext]'s plan, JobContext is enqueued into the task queue
    //   based on it's next task
    // * the JobContext has reached the end.  If publishTTL is set, the results are published;
    //   otherwise the job data is deleted. In all cases the job state is deleted and
    //   analytics are published.
    private fun route(jobContext: JobContext) {
        logger.debug { "Routing $jobContext" }
        if (jobContext.isKilled) {
            logger.debug { "$jobContext was killed" }
            jobContext.addLedgerEntry(LedgerEntryKilled())
        }

        // handle any as-yet unfinished children and put jobContext back
        // into the queue until all children have finished
        var isWaiting = false
        try {
            // Every child is checked, with no early exit, so each one's status is logged. A child
            // with no stored state counts as finished, including one that never had state written.
            jobContext.children.forEach { child ->
                stateStore.getJobState(child)?.let {
                    logger.info { "$jobContext still waiting for $child to finish" }
                    isWaiting = true
                } ?: logger.info { "$jobContext child $child is finished" }
            }
        } catch (redisException: RedisException) {
            // Any state-store error while checking children kills the parent rather than
            // re-queueing it.
            logger.warn { "Exception getting job children: $redisException, killing parent" }
            // kill the parent job in case this is an ongoing issue
            jobContext.kill()
            jobContext.addLedgerEntry(
                LedgerEntryInternalError(redisException.toString()),
            )
            // Cleared even if an earlier child was seen still running. Because the parent was
            // killed just above, it skips the task step and goes straight to End of Life.
            isWaiting = false
        }
        if (isWaiting) {
            messaging.createSession().use {
                logger.debug { "Putting $jobContext back in parent queue" }
                // Goes back onto the parent queue, where the parent manager polls it again subject
                // to the throttle.
                messaging.enqueueParent(it, JobContext.toMessage(jobContext))
                it.commit()
            }
            return
        }

        // if we're not killed, check if there are tasks to be run
        if (!jobContext.isKilled && jobContext.plan.isNotEmpty()) {
            val nextTask = jobContext.takeNextTask()
            logger.info {
                "Next task for $jobContext: $nextTask"
            }
            try {
                // enqueue the next task and store the job state
                messaging.createSession().use {
                    // Ledger entries are added before toMessage() so that they are part of the
                    // serialized message. The same applies to the commit, publish and EOL entries.
                    jobContext.addLedgerEntry(LedgerEntryEnqueueTask(nextTask))
                    messaging.enqueueWork(it, nextTask, JobContext.toMessage(jobContext))
                    // Runs inside the session before commit. If this throws a RedisException,
                    // commit is skipped, so the enqueueWork above is not committed; the job is
                    // then killed and falls through to End of Life.
                    stateStore.setJobState(jobContext.jobID, JobState(nextTask))
                    it.commit()
                    logger.debug { "Enqueued $jobContext to $nextTask" }
                }
                return
            } catch (redisException: RedisException) {
                logger.warn { "Exception setting job state: $redisException, killing" }
                jobContext.kill()
                jobContext.addLedgerEntry(
                    LedgerEntryInternalError(redisException.toString()),
                )
            }
        }
        logger.info {
            "$jobContext has reached End of Life"
        }
        jobContext.addLedgerEntry(LedgerEntryEOL())
        // Only a TTL above 0 publishes and keeps the job data. Zero or a negative TTL deletes the
        // data.
        jobContext.publishTTL.let { timeout ->
            if (timeout > 0) {
                // in theory, the worker could die before it gets here and this code
                // keeps running indefinitely.
                // consider a heart-beat NX expiration key to guard against this possibility
                logger.info { "Publishing results for $jobContext" }
                messaging.createSession().use {
                    jobContext.addLedgerEntry(LedgerEntryPublished())
                    messaging.publishResults(it, JobContext.toMessage(jobContext))
                    it.commit()
                }
            } else {
                logger.debug { "Deleting data for $jobContext" }
                try {
                    // A failed data delete is ignored, so state deletion and analytics still run.
                    dataStore.deleteJobData(jobContext.jobID.id)
                } catch (redisException: RedisException) {
                    logger.warn { "Exception deleting job data: $redisException, ignoring" }
                }
            }
        }
        try {
            // Deleting the state is what a waiting parent reads as "child finished" (getJobState
            // returning null in the child loop above), so it happens at End of Life whether the
            // job was published, deleted or killed.
            stateStore.deleteState(jobContext.jobID)
        } catch (redisException: RedisException) {
            logger.warn { "Exception deleting job state: $redisException, ignoring" }
        }

        messaging.createSession().use {
            logger.debug { "Publishing analytics for $jobContext" }
            // Always reached at End of Life, including for killed jobs, and carries the full
            // ledger built up above.
            messaging.publishAnalytics(it, JobContext.toMessage(jobContext))
            it.commit()
        }
    }

    companion object {
        const val MAESTRO_METRICS_PREFIX = "app.looker.com.maestro"
    }
}
