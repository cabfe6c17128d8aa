package com.valdavio.maestro.messaging

/**
 * TenantAwareQueueNamer
 *
 * Implements QueueNamer by prefixing the work queue and result topic names with the tenant name.
 *
 * @param tenantName the name of the tenant
 */
class TenantAwareQueueNamer(private val tenantName: String) : QueueNamer {
    /**
     * Only the work queue and result topic carry the tenant prefix. For example, tenant "t1" and
     * name "work" give "t1.work".
     */
    override fun workQueueName(workerName: String): String = super.workQueueName(workerName).namespaced()

    override fun resultTopicName(): String = super.resultTopicName().namespaced()

    /**
     * This name is left unprefixed, so every tenant shares it.
     */
    override fun resultsQueueName(): String = super.resultsQueueName()

    override fun analyticsTopicName(): String = super.analyticsTopicName()

    override fun parentQueueName(): String = super.parentQueueName()

    private fun String.namespaced(): String = "$tenantName.$this"
}
