/*
 * Lists four marketplaces whose ids equal their lowercase names, so valueStr and value agree.
 */
package com.valdavio.configuration.contracts

/**
 * The marketplace of Looker.
 */
enum class Marketplace(val id: String) {
    NONE("none"), AZURE("azure"), AWS("aws"), GOOGLE("google");

    fun valueStr(): String {
        return name.lowercase()
    }

    fun value(): String = id
}
