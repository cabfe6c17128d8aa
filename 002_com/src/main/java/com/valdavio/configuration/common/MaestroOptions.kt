/*
 * Maps maestro.enabled to the option name use_maestro, whose name does not follow the key.
 */
package com.valdavio.configuration.common

object MaestroOptions {
    val configurationMap = mapOf(
        "maestro.enabled" to "use_maestro"
    )
}
