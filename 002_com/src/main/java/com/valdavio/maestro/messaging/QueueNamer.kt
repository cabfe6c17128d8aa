package com.valdavio.maestro.messaging

/**
 * Only work queue names vary, as WQ_ plus workerName. Every other name is one fixed string.
 */
interface QueueNamer {

    // Workers will dequeue on this queue to get things to do.
    fun workQueueName(workerName: String) = "WQ_$workerName"

    // This queue gets messages about job results.
    fun resultsQueueName() = "\$\$\$_Result_Queue_\$\$\$"

    fun analyticsTopicName() = "\$\$\$_Analytics_\$\$\$"

    fun resultTopicName() = "\$\$\$_Result_Topic_\$\$\$"

    // This queue handles parent jobs that are ready to continue.
    fun parentQueueName() = "\$\$\$_Parent_Queue_\$\$\$"
}
