/*
 * Maps each constant to a property name string, which value returns unchanged.
 */
package com.valdavio.configuration.contracts

enum class SystemPropertyKey(val id: String) {
    SERVICE_NAME("looker.service.name"),
    ENVIRONMENT("looker.environment"),
    CONFIG_FILE("looker.configuration.file");

    fun value() = id
}
