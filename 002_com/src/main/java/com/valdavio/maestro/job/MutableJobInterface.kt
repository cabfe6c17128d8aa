package com.valdavio.maestro.job

/**
 * Narrows data to the writable form so callers can set values.
 */
interface MutableJobInterface : ImmutableJobInterface {
    val data: MutableJobDataInterface
}
