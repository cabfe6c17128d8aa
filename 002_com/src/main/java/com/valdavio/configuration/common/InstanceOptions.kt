/*
 * Maps instance.* keys to option names formed from the last segment of each key.
 */
package com.valdavio.configuration.common

object InstanceOptions {
    val configurationMap = mapOf(
        "instance.root" to "root",
        "instance.daemonize" to "daemonize",
        "instance.self_signup" to "self_signup",
        "instance.marketplace" to "marketplace"
    )
}
