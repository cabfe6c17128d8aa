/*
 * Reads an optional scheduler section into a Scheduler value that holds the dispatcher start
 * delay, and returns null when the validated prefix is null or empty.
 */
package com.valdavio.configuration.contracts

import com.valdavio.configuration.common.Utils
import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration

data class Scheduler private constructor(
    val dispatcherStartDelay: Int,
) {
    companion object {
        private const val KLASS_KEY = "scheduler"
        /**
         * The dot makes this a nested path: with validated prefix p, the key read is
         * p.dispatcher.start_delay.
         */
        private const val DISPATCHER_START_DELAY_KEY = "dispatcher.start_delay"

        fun create(
            configuration: ImmutableHierarchicalConfiguration,
            prefix: String = ""
        ): Scheduler? {

            val modifiedPrefix = Utils.validatedChildPrefix(
                configuration = configuration,
                parentPrefix = prefix,
                klassPrefix = KLASS_KEY,
                isOptional = true,
            )

            if (modifiedPrefix.isNullOrEmpty()) return null

            return Scheduler(
                dispatcherStartDelay = configuration.getInt("$modifiedPrefix.$DISPATCHER_START_DELAY_KEY"),
            )
        }
    }
}
