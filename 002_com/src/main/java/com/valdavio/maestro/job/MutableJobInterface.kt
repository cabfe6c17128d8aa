/*
 * Narrows a job's data to the writable type.
 */
package com.valdavio.maestro.job

interface MutableJobInterface : ImmutableJobInterface {
    override val data: MutableJobDataInterface
}
