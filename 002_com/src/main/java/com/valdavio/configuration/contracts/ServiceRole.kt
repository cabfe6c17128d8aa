/*
 * Lists the service roles, each with an integer id; valueStr gives the lowercase name and value
 * gives the id.
 */
package com.valdavio.configuration.contracts

enum class ServiceRole (val id: Int) {
    LOOKER(0x0000),
    WFE(0x0100),
    METADATA(0x0200),
    QUERYMANAGER(0x0300),
    MODELING(0x0400),
    SCHEDULER(0x0500),
    RENDERING(0x0600),
    WORKER(0x0700),
    ALL(0xFFFFFFFF.toInt());

    fun valueStr(): String = name.lowercase()

    fun value(): Int = id
}
