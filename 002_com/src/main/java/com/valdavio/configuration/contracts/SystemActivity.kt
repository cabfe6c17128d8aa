/*
 * Groups the internal analytics settings for system activity into one value.
 */
package com.valdavio.configuration.contracts

data class SystemActivity(
        val internalAnalytics: InternalAnalytics
)
