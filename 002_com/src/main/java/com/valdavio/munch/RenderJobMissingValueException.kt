package com.valdavio.munch

import com.valdavio.maestro.job.MutableJobInterface

/**
 * Thrown when a render job is missing a required data value
 *
 * @param job the render job that is missing the value
 * @param valueName the name of the missing value
 */
class RenderJobMissingValueException(job: MutableJobInterface, valueName: String) : Exception("RenderJob for $job is missing expected value: $valueName ") {
}
