package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

/**
 * Configuration for monitoring.
 *
 * @property port The port to be used by the monitoring.
 * @property statD The StatD configuration.
 * @property newRelic The New Relic configuration.
 * @property fullStoryOrg The FullStory organization configuration.
 * @property sentry The Sentry configuration.
 */
data class Monitoring private constructor(val port: Int, val statD: StatD, val newRelic: NewRelic, val fullStoryOrg: FullStoryOrg, val sentry: Sentry) {

    companion object {

        private const val KLASS_KEY = "monitoring"
        private const val PORT_KEY = "port"

        fun create(configuration: ImmutableHierarchicalConfiguration, prefix: String = ""): Monitoring {
            // Child sections receive this prefix as their parent prefix, not the caller's.
            val basePrefix = Utils.validatedChildPrefix(configuration, prefix, KLASS_KEY)
            // By default a missing port throws NoSuchElementException.
            val port = configuration.getInt("$basePrefix.$PORT_KEY")
            // The !! throws NullPointerException on a null prefix and smart-casts basePrefix, so
            // the later calls get a non-null String.
            val statD = StatD.create(configuration, basePrefix!!)
            val newRelic = NewRelic.create(configuration, basePrefix)
            val fullStoryOrg = FullStoryOrg.create(configuration, basePrefix)
            val sentry = Sentry.create(configuration, basePrefix)
            return Monitoring(port, statD, newRelic, fullStoryOrg, sentry)
        }
    }

}
