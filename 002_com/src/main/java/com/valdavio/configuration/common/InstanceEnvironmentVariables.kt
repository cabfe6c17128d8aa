/*
 * Maps the rake flag key to IS_RAKE, which EnvironmentVariables merges into
 * commonConfigurationMap.
 */
package com.valdavio.configuration.common

object InstanceEnvironmentVariables {
    val configurationMap = mapOf(
        "instance.is_rake" to "IS_RAKE"
    )
}
