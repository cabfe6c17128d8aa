/*
 * Job data subtype whose unused field exists only because data classes require one.
 */
package com.valdavio.maestro.job

internal data class InvalidJobData(private val ignored: Boolean = true) : JobData()
