/*
 * Read-only job contract: an identifier plus keyed data access.
 */
package com.valdavio.maestro.job

public interface ImmutableJobInterface {
    public val jobID: JobID
    public val data: ImmutableJobDataInterface
}
