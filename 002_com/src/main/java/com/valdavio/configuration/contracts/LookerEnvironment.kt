/*
 * Lists three environments, each with an integer id and a lowercase name.
 */
package com.valdavio.configuration.contracts

/**
 * The environment of Looker.
 */
enum class LookerEnvironment(val id: Int) {
    DEVELOPMENT(0), TEST(100), PRODUCTION(1000);

    fun valueStr(): String {
        return name.lowercase()
    }

    fun value(): Int = id
}
